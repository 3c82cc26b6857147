/*
 * Contract for supplying a base URI builder, extra query parameters and an agent string.
 */
package ru.pelraro;

import android.net.Uri;

public interface UriParamsProvider
{
	public abstract Uri.Builder getUriBuilder();

	public abstract void fillUri(Uri.Builder builder);

	public abstract String getAgent();
}
