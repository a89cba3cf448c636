/*
 * Day-of-week restrictions stored as bit flags, one power of two per weekday plus one for
 * holidays. getCategoria sorts a moment into exactly one flag, checking holidays before the
 * weekday, so a holiday Monday yields FERIADOS rather than SEGUNDA. A caller can then test that
 * flag against a stored mask with match.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;
import evnedor.commons.utils.DateUtils;

import java.util.Calendar;
import java.util.TimeZone;

public enum CategoriaRestricaoHorarioDias implements IntEnumValue {
	DOMINGO(1),
	SEGUNDA(2),
	TERCA(4),
	QUARTA(8),
	QUINTA(16),
	SEXTA(32),
	SABADO(64),
	FERIADOS(128);

	private final int value;

	CategoriaRestricaoHorarioDias(int value){
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public boolean match(int dias){
		return (dias & this.value) != 0;
	}

	/**
	 * Matches the bit value, not the position: 8 gives QUARTA, but a combined mask such as 3 gives
	 * null.
	 */
	public static CategoriaRestricaoHorarioDias get(int value) {
		for (CategoriaRestricaoHorarioDias m : CategoriaRestricaoHorarioDias.values())
			if (value == m.value)
				return m;
		return null;
	}

	public static int getTodos(){
		int value  = 0;
		// All eight bits set, which totals 255.
		value |= DOMINGO.value | SEGUNDA.value | TERCA.value | QUARTA.value | QUINTA.value | SEXTA.value | SABADO.value | FERIADOS.value;
		return value;
	}

	public static CategoriaRestricaoHorarioDias getCategoria(TimeZone timeZone){
		// Current instant, read in the given time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(timeZone);
		return getCategoria(calendar);
	}

	public static CategoriaRestricaoHorarioDias getCategoria(Calendar calendar){
		if (DateUtils.isHoliday(calendar))
			return FERIADOS;
		switch (calendar.get(Calendar.DAY_OF_WEEK)){
			case Calendar.SUNDAY:
				return DOMINGO;
			case Calendar.MONDAY:
				return SEGUNDA;
			case Calendar.TUESDAY:
				return TERCA;
			case Calendar.WEDNESDAY:
				return QUARTA;
			case Calendar.THURSDAY:
				return QUINTA;
			case Calendar.FRIDAY:
				return SEXTA;
			case Calendar.SATURDAY:
				return SABADO;
		}
		throw new RuntimeException("Nunca irá chegar aqui");
	}
}
