package joyistar.eip.util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class HttpParser {

    /** The request body as text, in the request's character encoding, else GB2312. */
    public static String getXML(HttpServletRequest request) throws IOException {
        String encoding = request.getCharacterEncoding();
        // Reads the whole body at once. GB2312 is used only when the request names no encoding.
        return new String(request.getInputStream().readAllBytes(), encoding != null ? encoding : "GB2312");
    }
}
