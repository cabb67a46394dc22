/*
 * Reports each downloaded thumbnail's local path, tagged with its request id and URL.
 */
package app.thumbnail;

public interface ThumbnailCallback
{
	public void onThumbnailReady(long requestId, String url, String path);
}
