/*
 * Carries the authenticated user's name, or null when there is none, through request processing.
 */
package tellevia.auth;

/**
 * Authenticated user's data during process.
 *
 */
public class AuthenticationInfo {
	private String authenticatedUser;
	
	public AuthenticationInfo() {		
	}
	
	public AuthenticationInfo(String authenticatedUser) {
		this.authenticatedUser = authenticatedUser;
	}
	
	/**
	 * True exactly when a non-null user name was given.
	 */
	public boolean certificated() {
		return authenticatedUser != null;
	}
	
	public String getAuthenticatedUser() {
		return authenticatedUser;
	}
}
