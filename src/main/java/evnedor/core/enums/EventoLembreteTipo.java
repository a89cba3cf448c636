/*
 * Reminder offsets for events, stored as bit flags in one int. The week, day and same-day
 * reminders shift the event date and then take their clock time from a weekday or weekend time.
 * The one-hour reminder just subtracts an hour from the event. Message text comes from a
 * resource-bundle key built from the constant name.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;
import evnedor.commons.utils.DateUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;

public enum EventoLembreteTipo implements IntEnumValue {
    UMA_SEMANA(1),
    UM_DIA(2),
    NO_DIA(4),
    UMA_HORA(8);

    private int value;

    EventoLembreteTipo(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean match(int value) {
        return (value & this.value) != 0;
    }

    /**
     * dtSemana gives the time of day on weekdays and dtFim on weekends. The weekend test runs on
     * the shifted date, so a Monday event with UM_DIA lands on Sunday and takes dtFim's time.
     * NO_DIA works on a clone of cEvento.
     */
    public Calendar getDataLembrete(Calendar cEvento, Date dtSemana, Date dtFim) {
        switch (this) {
            case UMA_SEMANA:
                return setDefaultTime(DateUtils.addDays(cEvento, -7), dtSemana, dtFim);

            case UM_DIA:
                return setDefaultTime(DateUtils.addDays(cEvento, -1), dtSemana, dtFim);

            case NO_DIA:
                return setDefaultTime((Calendar)cEvento.clone(), dtSemana, dtFim);

            case UMA_HORA:
                return DateUtils.addHours(cEvento, -1);

            default:
                return null;
        }
    }

    private static Calendar setDefaultTime(Calendar date, Date dtSemana, Date dtFim) {
        if (DateUtils.isWeekend(date)) {
            return DateUtils.setTime(date, dtFim);
        } else {
            return DateUtils.setTime(date, dtSemana);
        }
    }

    /**
     * Builds the key from the constant name, for example evento_lembrete_tipo.UM_DIA.mensagem, or
     * with the atividade prefix when atividade is true. Argument 0 is nome and argument 1 is the
     * time formatted as HH:mm in timeZone. A missing key makes getString throw
     * MissingResourceException.
     */
    public String createMensagem(ResourceBundle bundle, String nome, Date data, boolean atividade, TimeZone timeZone) {
        return MessageFormat.format(
                bundle.getString((atividade ? "atividade" : "evento")+"_lembrete_tipo." + name() + ".mensagem"),
                nome, DateUtils.format("HH:mm", data, timeZone)
        );
    }

    /**
     * Returns the matching types in declaration order; 5 gives UMA_SEMANA and NO_DIA.
     */
    public static List<EventoLembreteTipo> getList(int value) {
        final ArrayList<EventoLembreteTipo> list = new ArrayList<EventoLembreteTipo>(EventoLembreteTipo.values().length);
        for (EventoLembreteTipo tipo : EventoLembreteTipo.values()) {
            if (tipo.match(value)) {
                list.add(tipo);
            }
        }
        return list;
    }

    public static EventoLembreteTipo get(int value)  {
        for (EventoLembreteTipo lt : values()) {
            if (lt.value == value) return lt;
        }
        return null;
    }

    /**
     * Inverse of getList: ORs the listed bits, so duplicates are harmless and an empty list gives
     * 0.
     */
    public static int getValue(List<EventoLembreteTipo> list) {
        int value = 0;
        for (EventoLembreteTipo t : list) {
            value |= t.value;
        }
        return value;
    }

    /**
     * ORs every constant's bit, giving 15 with the four shown.
     */
    public static int getDefault() {
        int value = 0;
        for (EventoLembreteTipo t : EventoLembreteTipo.values()) {
            value |= t.value;
        }
        return value;
    }
}
