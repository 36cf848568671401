package cyvovel.aiocam;

public abstract class ResourceIdsSecondary {
	public static int secondaryTitle = 2131689475;
	public static int secondarySubtitle = 2131689476;
	public static int primaryTitle = R.mipmap.ic_launcher;
}
