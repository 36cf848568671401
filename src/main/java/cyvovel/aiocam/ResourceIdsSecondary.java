/*
 * Exposes the launcher icon resource from R and one fixed integer.
 */
package cyvovel.aiocam;

public abstract class ResourceIdsSecondary {
	public static int launcherIcon = R.mipmap.ic_launcher;
	public static int secondarySubtitle = 2131689476;
}
