/*
 * Checked IOException that also keeps its message in a public field.
 */
package app.aurora;

import java.io.IOException;

public final class ApiException extends IOException { public final String message; public ApiException(String m){super(m);message=m;} }
