/*
 * Builds and parses URLs for a local HTTP proxy on localhost. The build methods wrap a remote URL
 * into a path of the form /host/port/session/id/type/original-path on the shared port.
 * getSessionSegment, getFourthSegment, getTypeSegment, getPathTail and restoreHttpUrl take such a
 * path apart again to recover the session, id, type and remote target. Each of these parsers finds
 * successive '/' characters and, on a mismatch or exception, returns the input or "" instead of
 * throwing. The remaining methods do hex formatting, local address lookup and relative URL
 * resolution.
 */
package com.selnonex.util;

import android.util.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;

public class UrlUtils {

    static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f'};

    /**
     * Every build method uses this port. setPort changes it for all later URLs because the field
     * is static and shared.
     */
    public static int port = 38090;

    public static void setPort(int port) {
        UrlUtils.port = port;
    }

    /**
     * Bytes offset to end-1 are printed as two hex digits followed by a space, e.g. {0x0A,0xFF}
     * gives "0a ff ".
     */
    public static String toHexString(byte[] b, int offset, int end) {
        StringBuffer buf = new StringBuffer();
        // Returns a message string, not hex, when offset > end. end must not exceed b.length, or
        // the indexing throws.
        if (offset > end) {
            return "offset more than array length";
        }
        for (int i = offset; i < end; i++) {

            // & 0xFF treats the byte as unsigned, so -1 prints as ff instead of ffffffff.
            String hex = Integer.toHexString(b[i] & 0xFF);

            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            buf.append(hex + " ");
        }
        return buf.toString();
    }

    /**
     * Packs the bytes with no separators and uppercases them: {0x0A, 0xFF} gives "0AFF".
     */
    public static String toHex(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);// 无符号字节转换到int
            if (hex.length() == 1) {
                result += "0" + hex;
            } else {
                result += hex;
            }
        }
        return result.toUpperCase();
    }

    public static String buildOtherUrl(long id, String sessionId, String purl) {
        try {
            URL url = new URL(purl);
            // A URL with no host, such as a file URL, cannot be routed through the proxy and is
            // returned unchanged, and so is a malformed one.
            if (null == url.getHost()) {
                return purl;
            }
            if (url.getHost().isEmpty()) {
                return purl;
            }
            URL proxyUrl = new URL(url.getProtocol(), "localhost", UrlUtils.port, "/" + url.getHost()
                    + "/" + url.getPort() + "/" + sessionId + "/" + id + "/" + "HTTP_OTHERS"
                    + url.getFile());
            return proxyUrl.toString();
        } catch (MalformedURLException e) {
            return purl;
        }
    }

    public static String buildLocalTsUrl(long id, String sessionId, String filename) {
        try {
            // The leading "///" leaves the host and port segments empty, so session, id and type
            // still sit in the third, fourth and fifth segments the parsers read. Filename "/seg1"
            // gives the path "///s1/7/LOCAL_TS/seg1.m3u8", whose type segment is "LOCAL_TS".
            URL url = new URL("http", "localhost", UrlUtils.port, "///" + sessionId + "/" + id + "/"
                    + "LOCAL_TS" + filename + ".m3u8");
            return url.toString();
        } catch (MalformedURLException e) {
            return filename;
        }

    }

    public static String buildTsUrl(long id, String sessionId, String purl) {

        try {
            URL url = new URL(purl);
            if (null == url.getHost()) {
                return purl;
            }
            if (url.getHost().isEmpty()) {
                return purl;
            }
            // Same layout as buildOtherUrl, but the type segment is HTTP_TS.
            URL proxyUrl = new URL(url.getProtocol(), "localhost", UrlUtils.port, "/" + url.getHost()
                    + "/" + url.getPort() + "/" + sessionId + "/" + id + "/" + "HTTP_TS"
                    + url.getFile());
            return proxyUrl.toString();
        } catch (MalformedURLException e) {
            return purl;
        }
    }

    /**
     * Returns the original path from the sixth '/' on: "/h/80/s1/7/HTTP_TS/a/b.ts" gives
     * "/a/b.ts". With only five slashes sixIndex is -1, so substring throws and the catch returns
     * the input unchanged.
     */
    public static String getPathTail(String pathHead) {
        try {
            int firstIndex = pathHead.indexOf('/', 0);
            int secondIndex = pathHead.indexOf('/', firstIndex + 1);
            int thirdIndex = pathHead.indexOf('/', secondIndex + 1);
            int fourIndex = pathHead.indexOf('/', thirdIndex + 1);
            int fiveIndex = pathHead.indexOf('/', fourIndex + 1);
            int sixIndex = pathHead.indexOf('/', fiveIndex + 1);

            if ((firstIndex == 0) && (secondIndex != -1) && (thirdIndex != -1) && (fourIndex != -1)
                    && (fiveIndex != -1)) {
                return pathHead.substring(sixIndex);
            } else {
                return pathHead;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return pathHead;
        }
    }

    public static String restoreHttpUrl(String url) {

        try {
            // path layout: /host/port/session/id/type/original-path
            int firstIndex = url.indexOf('/');
            int secondIndex = url.indexOf('/', firstIndex + 1);
            int thirdIndex = url.indexOf('/', secondIndex + 1);
            // The port segment is parsed before the layout check. A non-numeric port, including
            // the empty one that buildLocalTsUrl produces, throws NumberFormatException, and the
            // input comes back unchanged.
            String port = url.substring(secondIndex + 1, thirdIndex);
            int fourIndex = url.indexOf('/', thirdIndex + 1);
            int fiveIndex = url.indexOf('/', fourIndex + 1);
            int sixIndex = url.indexOf('/', fiveIndex + 1);
            int portNumber = Integer.parseInt(port);
            if (firstIndex == 0 && secondIndex != -1 && thirdIndex != -1 && fourIndex != -1
                    && fiveIndex != -1) {
                String host = url.substring(firstIndex + 1, secondIndex);
                String originUrl = url.substring(sixIndex);
                URL restoreUrl = new URL("http", host, portNumber, originUrl);
                return restoreUrl.toString();
            } else {
                return url;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return url;
        }

    }

    public static boolean pathEndsWith(String pathhead, String str) {
        try {
            // The query is cut off first, so "/a/b.m3u8?t=1" still ends with ".m3u8". A null path
            // throws inside the try and yields false.
            if (pathhead.indexOf('?') != -1) {
                pathhead = pathhead.substring(0, pathhead.indexOf('?'));
            }
            return pathhead.endsWith(str);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the fifth path segment (the type, e.g. HTTP_TS), or "" when the path does not
     * follow the layout.
     */
    public static String getTypeSegment(String pathHead) {
        try {
            int firstIndex = pathHead.indexOf('/', 0);
            int secondIndex = pathHead.indexOf('/', firstIndex + 1);
            int thirdIndex = pathHead.indexOf('/', secondIndex + 1);
            int fourIndex = pathHead.indexOf('/', thirdIndex + 1);
            int fiveIndex = pathHead.indexOf('/', fourIndex + 1);
            int sixIndex = pathHead.indexOf('/', fiveIndex + 1);

            if ((firstIndex == 0) && (secondIndex != -1) && (thirdIndex != -1) && (fourIndex != -1)
                    && (fiveIndex != -1) && (sixIndex != -1)) {

                return pathHead.substring(fiveIndex + 1, sixIndex);
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the fourth path segment, where the build methods put the id: "/h/80/s1/7/HTTP_TS/x"
     * gives "7". It returns "" when the layout does not match.
     */
    public static String getFourthSegment(String pathHead) {
        try {
            int firstIndex = pathHead.indexOf('/', 0);
            int secondIndex = pathHead.indexOf('/', firstIndex + 1);
            int thirdIndex = pathHead.indexOf('/', secondIndex + 1);
            int fourIndex = pathHead.indexOf('/', thirdIndex + 1);
            int fiveIndex = pathHead.indexOf('/', fourIndex + 1);

            if ((firstIndex == 0) && (secondIndex != -1) && (thirdIndex != -1) && (fourIndex != -1)
                    && (fiveIndex != -1)) {

                return pathHead.substring(fourIndex + 1, fiveIndex);
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the third segment, where the build methods put the session id:
     * "/h/80/s1/7/HTTP_TS/x" gives "s1". Only four slashes are needed.
     */
    public static String getSessionSegment(String pathHead) {
        try {
            int firstIndex = pathHead.indexOf('/', 0);
            int secondIndex = pathHead.indexOf('/', firstIndex + 1);
            int thirdIndex = pathHead.indexOf('/', secondIndex + 1);

            int fourIndex = pathHead.indexOf('/', thirdIndex + 1);

            if ((firstIndex == 0) && (secondIndex != -1) && (thirdIndex != -1) && (fourIndex != -1)) {

                return pathHead.substring(thirdIndex + 1, fourIndex);
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getLocalAddress() {
        String ip = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (ip == null && en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip1 = inet.nextElement();
                    if (ip1 instanceof Inet6Address) {
                        continue;
                    }
                    if ("127.0.0.1".equals(ip1.getHostAddress())) {
                        continue;
                    }
                    ip = ip1.getHostAddress();
                    break;
                }
            }
        } catch (SocketException e) {
            Log.i("jdoe", "SocketException");
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * The loopback host, where the local HTTP proxy and the UDP relay live.
     */
    public static String getLocalHost() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public static String resolveUrl(String baseUrl, String relativePath) {
        try {
            URL base = new URL(baseUrl);
            URL url = new URL(base, relativePath);
            return url.toString();
        } catch (MalformedURLException e) {
            return "";
        }

    }

}
