/*
 * Phone number field whose formatting, length limit and validation all come from a Country set by
 * setCountry. Every edit runs formatPhone, which lets the Country reformat the text in place and
 * then colours it red when invalid. The formatting flag blocks the recursive text changes this
 * causes. Until a country is set, isValid returns false, so any edit turns the text red.
 */
package evnedor.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import evnedor.android.text.method.CustomPhoneKeyListener;
import evnedor.android.utils.Country;
import evnedor.commons.utils.PhoneUtils;

public class PhoneEditText extends ClearableEditText implements TextWatcher {

	private boolean formatting = false;
	private Country country = null;

	public PhoneEditText(Context context) {
		super(context);

		init();
	}

	public PhoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public PhoneEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	private void init() {
		setKeyListener(new CustomPhoneKeyListener("0123456789 .-()"));

		addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Empty
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Empty
	}

	@Override
	public void afterTextChanged(Editable s) {
		formatPhone();
	}

	@Override
	void setMaxLength(int maxLength) {
		super.setMaxLength(maxLength);

		if (country != null)
			formatPhone();
	}

	/**
	 * pCountry must be non-null, since its maximum formatted length is read immediately.
	 */
	public void setCountry(Country pCountry) {
		country = pCountry;

		setMaxLength(country.getMaxFormattedLength());
	}

	private void formatPhone() {
		if (formatting)
			return;

		formatting = true;
		try {
			if (country != null)
				country.format(getText());

			if (isValid())
				setTextColor(defaultColors);
			else
				setTextColor(Color.RED);
		} finally {
			formatting = false;
		}
	}

	public boolean isValid() {
		if (country != null) {
			Editable text = getText();
			if (text != null)
				return country.isValid(text.toString());
		}
		// Without a country or text, the number is reported invalid.
		return false;
	}

	/**
	 * Requires a country; combines its code with the displayed text through
	 * PhoneUtils.normalizaTelefone.
	 */
	public String getCompletePhoneNumber() {
		return PhoneUtils.normalizaTelefone(country.getCodigo(), getText().toString());
	}

}
