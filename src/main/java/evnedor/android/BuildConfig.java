package evnedor.android;

import evnedor.commons.core.enums.Skin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "evnedor.android.escolamodelo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appEscolaModelo";
  public static final int VERSION_CODE = 10174;
  public static final String VERSION_NAME = "1.87";
  public static final long APP_ESCOLA = 85L;
  public static final evnedor.commons.core.enums.Skin APP_SKIN = Skin.CLIP_ESCOLA;
  public static final String APP_HASH = "APP_HASH_PLACEHOLDER";
  public static final long FIREBASE_STORAGE = 2L;
  public static final boolean LOAD_PERSONALIZADO = true;
}
