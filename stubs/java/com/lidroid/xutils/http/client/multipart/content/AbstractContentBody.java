// A stand-in for xUtils (com.lidroid.xutils) AbstractContentBody: called members only.
package com.lidroid.xutils.http.client.multipart.content;

import java.io.IOException;
import java.io.OutputStream;

/** One part of a multipart body. */
public abstract class AbstractContentBody {
    /** mimeType: the part's content type (not read by anything in this build) */
    public AbstractContentBody(String mimeType) {
    }

    public abstract String getFilename();

    public abstract void writeTo(OutputStream out) throws IOException;

    public abstract String getCharset();

    public abstract String getTransferEncoding();

    public abstract long getContentLength();
}
