package evnedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import evnedor.android.utils.FontUtils;

/**
 * Botão cujo texto é um ícone da fonte FontAwesome (o texto é o código do ícone).
 */
public class FontAwesomeButton extends Button {

	public FontAwesomeButton(Context context) {
		super(context);
		init(context);
	}

	public FontAwesomeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FontAwesomeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (!isInEditMode())
			setTypeface(FontUtils.getFontAwesome(context));
	}
}
