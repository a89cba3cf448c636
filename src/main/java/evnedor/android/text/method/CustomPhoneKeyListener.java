/*
 * Limits typed input to the characters given to the constructor, while reporting the phone input
 * class so the soft keyboard shows a phone pad.
 */
package evnedor.android.text.method;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Teclado de telefone que aceita só os caracteres informados (ex.: "0123456789 .-()").
 */
public class CustomPhoneKeyListener extends NumberKeyListener {

	private final char[] acceptedChars;

	public CustomPhoneKeyListener(String acceptedChars) {
		// Converted once here; each later call to getAcceptedChars returns this same array.
		this.acceptedChars = acceptedChars.toCharArray();
	}

	@Override
	protected char[] getAcceptedChars() {
		return acceptedChars;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_PHONE;
	}
}
