/*
 * Bit flags naming the kind of client a user connects from, each enum value holding one bit of a
 * byte. Several kinds can be OR-ed into a single mask and tested with match, as isWebApp and
 * isPhoneApp do.
 */
package evnedor.core.enums;

import evnedor.commons.types.ByteEnumValue;

public enum UsuarioTipo implements ByteEnumValue{

	PHONE 				(0x01),	

	@Deprecated
	DESKTOP 			(0x02),

	WEB 				(0x04),

	SMS_SERVER			(0x08),
	
	APP_ESTOU_CHEGANDO	(0x10),
	
	APP_CATRACA			(0x20);
	
	private byte value;
	
	private UsuarioTipo(int value) {
		this.value = (byte) value;
	}

	@Override
	public byte getValue() {
		return value;
	}
	
	/**
	 * Only finds a constant whose value equals the byte exactly, so a combined mask such as 0x05
	 * returns null.
	 */
	public static UsuarioTipo get(byte value){
		for(UsuarioTipo tipo :UsuarioTipo.values()){
			if(value == tipo.value)
				return tipo;
		}
		return null;
	}

	public static byte getDefaultTypes() {
		// 0x01 | 0x02 | 0x04 gives the mask 0x07.
		return (byte) (PHONE.getValue() | DESKTOP.getValue() | WEB.getValue());
	}
	
	public static boolean isWebApp(int tipo) {
		return WEB.match(tipo);
	}
	
	public static boolean isPhoneApp(int tipo) {
		return PHONE.match(tipo) || SMS_SERVER.match(tipo) || APP_ESTOU_CHEGANDO.match(tipo);
	}
	
	public boolean match(int tipo) {
		return (tipo & value) != 0;
	}
}
