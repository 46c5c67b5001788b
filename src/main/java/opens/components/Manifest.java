/*
 * Exposes one permission name string as a constant under a nested holder.
 */
package opens.components;

public final class Manifest {
	// Permission class.
	public static final class permission {
		/**
		 * Compile-time constant, so callers inline this exact string when compiled.
		 */
		public static final String C2D_MESSAGE = "com.examplemedia.sampleapp.permission.C2D_MESSAGE";
	}
}
