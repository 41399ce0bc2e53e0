/*
 * Builds SIP message templates written in sipp's bracket keyword syntax and renders them as text
 * for a send element. A message is a first line, a map from header names to value lists, and an
 * optional body. Setters return this for chaining, and every mutator and the renderer lock the
 * instance. The static constants and the request and response factories pre-fill requests with
 * addressing and call keywords, and fill responses with [last_...:] headers that copy the received
 * request.
 */
package com.evroto.prism.tf.simulator.sipp;

import com.micromethod.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SippMessage {

    /**
     * toString wraps each constant's name in brackets, so call_id becomes "[call_id]", the form in
     * which these keywords appear in the message text.
     */
    public enum Keywords {
        service, remote_ip, remote_port, transport,

        local_ip, local_ip_type, local_port,

        branch, pid, call_number, cseq, call_id, len,

        media_ip_type, media_ip, media_port, auto_media_port,
        
        timestamp,

        last_message, routes,
        
        peer_tag_param;

        @Override
        public String toString() {
            return "[" + super.toString() + "]";
        }
    }

    /**
     * The name is passed through StringUtils.capitalize and wrapped, so "Via" gives "[last_Via:]";
     * toStructureString writes such values without a header name.
     */
    public static String getLastHeader(String name) {
        return "[last_" + StringUtils.capitalize(name) + ":]";
    }

    /**
     * The origin and connection addresses and the media port are left as keywords; every line ends
     * in CRLF.
     */
    public static final String SDP = new StringBuilder().append("v=0").append("\r\n")
            .append("o=prism.tf 0 0 IN IP[local_ip_type] [local_ip]").append("\r\n").append("s=evroto").append("\r\n")
            .append("c=IN IP[media_ip_type] [media_ip]").append("\r\n").append("t=0 0").append("\r\n")
            .append("m=audio [media_port] RTP/AVP 0").append("\r\n").append("a=rtpmap:0 PCMU/8000").append("\r\n").toString();

    /**
     * Contains no bracket keywords, so the body is sent exactly as written.
     */
    public static final String BLACKHOLE_SDP = new StringBuilder()
            .append("v=0\r\n")
            .append("o=prism.tf 0 0 IN IP4 0.0.0.0\r\n")
            .append("s=evroto\r\n")
            .append("c=IN IP4 0.0.0.0\r\n")
            .append("t=0 0\r\n")
            .append("m=audio 20012 RTP/AVP 8 101\r\n")
            .append("a=rtpmap:8 PCMA/8000\r\n")
            .append("a=rtpmap:101 telephone-event/8000\r\n")
            .append("a=fmtp:101 0-15\r\n")
            .append("a=ptime:30\r\n")
            .append("a=inactive\r\n")
            .toString();

    /**
     * Content-Length is the [len] keyword, and setContent adds Content-Type application/sdp
     * alongside the SDP body.
     */
    public static final SippMessage INVITE = new SippMessage("INVITE sip:[service]@[remote_ip]:[remote_port] SIP/2.0")
            .setHeader("Via", "SIP/2.0/[transport] [local_ip]:[local_port];branch=[branch]")
            .setHeader("From", "sipp <sip:sipp@[local_ip]:[local_port]>;tag=[pid]SIPpTag00[call_number]")
            .setHeader("To", "sut <sip:[service]@[remote_ip]:[remote_port]>").setHeader("Call-ID", "[call_id]")
            .setHeader("CSeq", "[cseq] INVITE").setHeader("Contact", "sip:sipp@[local_ip]:[local_port]")
            .setHeader("Max-Forwards", "70").setHeader("User-Agent", "Prism TF").setHeader("Content-Length", "[len]")
            .setContent(SDP, "application/sdp");

    /**
     * Unlike INVITE, the To header ends in [peer_tag_param]; there is no body, so Content-Length
     * is a literal 0. BYE below has the same shape.
     */
    public static final SippMessage ACK = new SippMessage("ACK sip:[service]@[remote_ip]:[remote_port] SIP/2.0")
            .setHeader("Via", "SIP/2.0/[transport] [local_ip]:[local_port];branch=[branch]")
            .setHeader("From", "sipp <sip:sipp@[local_ip]:[local_port]>;tag=[pid]SIPpTag00[call_number]")
            .setHeader("To", "sut <sip:[service]@[remote_ip]:[remote_port]>[peer_tag_param]").setHeader("Call-ID", "[call_id]")
            .setHeader("CSeq", "[cseq] ACK").setHeader("Contact", "sip:sipp@[local_ip]:[local_port]")
            .setHeader("Max-Forwards", "70").setHeader("User-Agent", "Prism TF").setHeader("Content-Length", "0");

    public static final SippMessage BYE = new SippMessage("BYE sip:[service]@[remote_ip]:[remote_port] SIP/2.0")
            .setHeader("Via", "SIP/2.0/[transport] [local_ip]:[local_port];branch=[branch]")
            .setHeader("From", "sipp <sip:sipp@[local_ip]:[local_port]>;tag=[pid]SIPpTag00[call_number]")
            .setHeader("To", "sut <sip:[service]@[remote_ip]:[remote_port]>[peer_tag_param]").setHeader("Call-ID", "[call_id]")
            .setHeader("CSeq", "[cseq] BYE").setHeader("Contact", "sip:sipp@[local_ip]:[local_port]")
            .setHeader("Max-Forwards", "70").setHeader("User-Agent", "Prism TF").setHeader("Content-Length", "0");

    /**
     * Every header except Contact, User-Agent and Content-Length copies the received request
     * through [last_...:] keywords. To adds a local tag ending SIPpTag01, while requests tag From
     * with SIPpTag00. This instance is shared, so changing its headers changes them for every
     * later user.
     */
    public static final SippMessage OK = new SippMessage("SIP/2.0 200 OK").setHeader("Via", "[last_Via:]")
            .setHeader("From", "[last_From:]").setHeader("To", "[last_To:];tag=[pid]SIPpTag01[call_number]")
            .setHeader("Call-ID", "[last_Call-ID:]").setHeader("CSeq", "[last_CSeq:]")
            .setHeader("Contact", "<sip:[local_ip]:[local_port];transport=[transport]>").setHeader("User-Agent", "Prism TF")
            .setHeader("Content-Length", "[len]").setContent(SDP, "application/sdp");

    /**
     * Same headers as the request constants, with the method inserted into the request line and
     * CSeq; "OPTIONS" gives CSeq "[cseq] OPTIONS". No body is set, so callers add one with
     * setContent.
     */
    public static SippMessage request(String method) {
        SippMessage message = new SippMessage(method + " sip:[service]@[remote_ip]:[remote_port] SIP/2.0");
        message.setHeader("Via", "SIP/2.0/[transport] [local_ip]:[local_port];branch=[branch]");
        message.setHeader("From", "sipp <sip:sipp@[local_ip]:[local_port]>;tag=[pid]SIPpTag00[call_number]");
        message.setHeader("To", "sut <sip:[service]@[remote_ip]:[remote_port]>[peer_tag_param]");
        message.setHeader("Call-ID", "[call_id]");
        message.setHeader("CSeq", "[cseq] " + method);
        message.setHeader("Contact", "sip:sipp@[local_ip]:[local_port]");
        message.setHeader("Max-Forwards", "70");
        message.setHeader("User-Agent", "Prism TF");
        message.setHeader("Content-Length", "[len]");
        return message;
    }

    /**
     * status is everything after "SIP/2.0 ", for example "486 Busy Here"; headers match OK, but
     * there is no body.
     */
    public static SippMessage response(String status) {
        SippMessage message = new SippMessage("SIP/2.0 " + status);
        message.setHeader("Via", "[last_Via:]");
        message.setHeader("From", "[last_From:]");
        message.setHeader("To", "[last_To:];tag=[pid]SIPpTag01[call_number]");
        message.setHeader("Call-ID", "[last_Call-ID:]");
        message.setHeader("CSeq", "[last_CSeq:]");
        message.setHeader("Contact", "<sip:[local_ip]:[local_port];transport=[transport]>");
        message.setHeader("User-Agent", "Prism TF");
        message.setHeader("Content-Length", "[len]");
        return message;
    }

    public static final SippMessage RINGING = response("180 Ringing");

    /**
     * Header order in the output follows HashMap iteration and is unspecified. The lists stored by
     * setHeader are fixed-size.
     */
    protected Map<String, List<String>> _headers = new HashMap<String, List<String>>();

    protected Object _content = null;

    protected String _firstLine = null;

    public SippMessage() {
        this(null);
    }

    public SippMessage(String line) {
        setFirstLine(line);
    }

    public synchronized SippMessage setFirstLine(String line) {
        _firstLine = line;
        return this;
    }

    /**
     * Replaces any earlier values. The list stored comes from Arrays.asList and cannot grow.
     */
    public synchronized SippMessage setHeader(String name, String... values) {
        _headers.put(name, Arrays.asList(values));
        return this;
    }

    /**
     * The existing list is copied into an ArrayList before appending, because the list setHeader
     * stores is fixed-size and would throw on add; setHeader("Route", "a") followed by
     * addHeader("Route", "b") leaves [a, b].
     */
    public synchronized SippMessage addHeader(String name, String... values) {
        List<String> list = _headers.get(name);
        if (list == null) {
            setHeader(name, values);
        }
        else {
            list = new ArrayList<String>(list);
            list.addAll(Arrays.asList(values));
            _headers.put(name, list);
        }
        return this;
    }

    public synchronized SippMessage removeHeader(String name) {
        _headers.remove(name);
        return this;
    }

    /**
     * The Content-Type header is set together with the body. The body is kept as an Object and
     * only turned into a string when the message is rendered; Content-Length is left as it is.
     */
    public synchronized SippMessage setContent(Object content, String type) {
        setHeader("Content-Type", type);
        _content = content;
        return this;
    }

    public synchronized String toStructureString() {
        StringBuffer buffer = new StringBuffer();
        // Output is the first line, one line per header value, a blank line, then the body, each
        // line ended by CRLF.
        buffer.append(_firstLine).append("\r\n");
        for (String name : _headers.keySet()) {
            List<String> headers = _headers.get(name);
            if (headers != null) {
                for (String header : headers) {
                    // sipp expands [last_...:] into the whole header line, so it is written without a name
                    if (header.startsWith("[last_")) {
                        buffer.append(header).append("\r\n");
                        continue;
                    }
                    buffer.append(name).append(": ").append(header).append("\r\n");
                }
            }
        }
        // The blank line that ends the headers is written even when there is no body.
        buffer.append("\r\n");
        if (_content != null) {
            buffer.append(String.valueOf(_content));
        }
        return buffer.toString();
    }

}
