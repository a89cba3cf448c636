package evnedor.android.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Fontes dos assets, carregadas uma vez e reaproveitadas.
 */
public class FontUtils {

	private static final String RALEWAY_REGULAR = "fonts/Raleway-Regular.ttf";
	private static final String RALEWAY_BOLD = "fonts/Raleway-Bold.ttf";
	private static final String FONT_AWESOME = "fonts/fontawesome.ttf";

	private static Typeface ralewayRegular;
	private static Typeface ralewayBold;
	private static Typeface fontAwesome;

	private FontUtils() {
	}

	public static synchronized Typeface getRalewayRegular(Context context) {
		if (ralewayRegular == null)
			ralewayRegular = Typeface.createFromAsset(context.getAssets(), RALEWAY_REGULAR);
		return ralewayRegular;
	}

	public static synchronized Typeface getRalewayBold(Context context) {
		if (ralewayBold == null)
			ralewayBold = Typeface.createFromAsset(context.getAssets(), RALEWAY_BOLD);
		return ralewayBold;
	}

	public static synchronized Typeface getFontAwesome(Context context) {
		if (fontAwesome == null)
			fontAwesome = Typeface.createFromAsset(context.getAssets(), FONT_AWESOME);
		return fontAwesome;
	}
}
