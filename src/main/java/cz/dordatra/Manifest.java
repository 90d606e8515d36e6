/*
 * Exposes the app's custom maps-receive permission name as a compile-time string constant.
 */
package cz.dordatra;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String MAPS_RECEIVE = "cz.dordatra.permission.MAPS_RECEIVE";
	}
}
