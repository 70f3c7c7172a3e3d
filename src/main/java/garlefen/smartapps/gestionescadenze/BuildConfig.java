package garlefen.smartapps.gestionescadenze;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
