/*
 * Runs a fixed set of sixteen network checks against the public internet and the service hosts,
 * and assembles one plain-text diagnostic report. generateReport first resets every static result
 * field, then submits the sixteen checks to a six-thread pool. Each check returns its own text
 * section and also writes flags, addresses and timings into the shared static fields.
 * collectResult joins the sections in a fixed order, after which generateReport compares the two
 * DNS answer sets. buildSummary then reads the static fields to produce the status lines, problem
 * list, recommendations and connection details. Because results pass through static fields, the
 * summary describes only the most recent run, and only the checks that finished before their
 * results were collected.
 */
package com.bn.nook.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.bn.authentication.acctmgr.requests.DataEncryptorUtil;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.device.GpbDevice;
import com.bn.gpb.envelope.Envelope;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.app.AccountHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Every member is static, so the class is used only through generateReport and carries no
 * per-instance state.
 */
public abstract class NetworkDiagnosticRunner {

    /**
     * Device time minus NTP time in milliseconds; positive means the device clock is ahead. It is
     * written only when the NTP query succeeds, so a failed query leaves the reset value 0, which
     * buildSummary reports as an OK clock.
     */
    private static long clockOffsetMs = 0;
    /**
     * Set by dnsResolutionCheck once the system resolver returns any address for the host, and by
     * nothing else.
     */
    private static boolean primaryDnsOk = false;
    private static boolean alternateDnsOk = false;
    /**
     * Computed only in generateReport, after every section has been collected, by comparing
     * resolvedIps and alternateResolvedIps as sets.
     */
    private static boolean dnsMismatch = false;
    /**
     * True when the system resolver returned at least one IPv6 address; buildSummary then reports
     * IPv6 in both the analysis and the details.
     */
    private static boolean ipv6Seen = false;
    /**
     * First IPv4 address from the system resolver. Both this and alternateResolvedIp must be
     * non-empty before any mismatch is computed.
     */
    private static String resolvedIp = "";
    private static String alternateResolvedIp = "";
    /**
     * All IPv4 addresses from the system resolver, kept in answer order. Duplicates and order do
     * not matter later, because the comparison uses sets.
     */
    private static List<String> resolvedIps = new ArrayList<>();
    private static List<String> alternateResolvedIps = new ArrayList<>();
    /**
     * True only when the connectivity probe answered exactly 204.
     */
    private static boolean internetOk = false;
    /**
     * Set when DHCP reports both the gateway and the first DNS server as zero.
     */
    private static boolean tetheredNetwork = false;
    /**
     * The TLS fields are keyed by host inside tlsHandshakeCheck. The ok flags, protocols and
     * handshake times are written on success, and the error texts on failure; the third host
     * records no protocol and no error.
     */
    private static boolean googleTlsOk = false;
    private static boolean bncsTlsOk = false;
    private static boolean nookTlsOk = false;
    private static String googleProtocol = "";
    private static String bncsProtocol = "";
    private static long googleHandshakeMs = 0;
    private static long bncsHandshakeMs = 0;
    private static long nookHandshakeMs = 0;
    private static String googleTlsError = "";
    private static String bncsTlsError = "";
    /**
     * The next three fields come from tcpVsTlsTiming. tcpOk and tcpConnectMs are written right
     * after the raw connect, and tlsHandshakeMs only after the TLS handshake completes.
     */
    private static long tcpConnectMs = 0;
    private static long tlsHandshakeMs = 0;
    private static boolean tcpOk = false;
    /**
     * Outcome of the EndpointRegister request. tokenOk means the server answered 200, whatever the
     * body held. tokenError is non-empty only when the request could not be made or got another
     * status.
     */
    private static boolean tokenOk = false;
    private static String tokenError = "";
    private static int tokenHttpStatus = 0;
    /**
     * During lbConsistencyCheck this holds the sum of hit times, and afterwards the average.
     * Minimum starts at Long.MAX_VALUE so that the first timed hit always replaces it.
     */
    private static long lbTotalMs = 0;
    private static long maxLbResponseMs = 0;
    private static long minLbResponseMs = Long.MAX_VALUE;
    /**
     * Trimmed first line from the first public IP service that answered 200; empty when none did.
     */
    private static String publicIp = "";

    /**
     * Tried in array order; the first HTTP 200 with a body line ends the search, so the second is
     * contacted only if the first fails.
     */
    private static final String[] publicIpServices = {
        "https://api.ipify.org",
        "https://checkip.amazonaws.com"
    };

    /**
     * Compares System.currentTimeMillis with an SNTP answer. Example: device 12:00:05.000 and
     * server 12:00:00.000 give an offset of 5000, printed as "Offset: 5 seconds". The division
     * truncates, so 59999 ms prints as 59 s.
     */
    private static String clockCheck(SimpleDateFormat sdf) {
        StringBuilder out = new StringBuilder();
        out.append("--- 1. Device Clock Check ---\n");
        CrashTracker.leaveBreadcrumb("NetDiag: clock check");
        try {
            String ntpHost = "time.google.com";
            long deviceMs = System.currentTimeMillis();
            out.append("Device time: ").append(sdf.format(new Date(deviceMs))).append("\n");
            // ntpTimeMillis returns -1 on any failure, so the positive test separates a real
            // server time from a failed query.
            long ntpMs = ntpTimeMillis(ntpHost);
            if (ntpMs > 0) {
                long offset = deviceMs - ntpMs;
                out.append("NTP time (").append(ntpHost).append("): ").append(sdf.format(new Date(ntpMs))).append("\n");
                // Written only here, so buildSummary's clock verdict reflects a successful query
                // or the reset value 0.
                clockOffsetMs = offset;
                out.append("Offset: ").append(offset / 1000).append(" seconds\n");
                // The section warns above one minute; buildSummary applies its own one-minute and
                // five-minute thresholds to the same offset.
                if (Math.abs(offset) > 60000) {
                    out.append("WARNING: clock off by more than 1 minute\n");
                }
            } else {
                out.append("NTP query failed — could not reach ").append(ntpHost).append("\n");
            }
        } catch (Exception e) {
            // Any failure ends the section with its message; clockOffsetMs keeps whatever value it
            // already had.
            out.append("ERROR: ").append(e.getMessage()).append("\n");
            CrashTracker.logException("NetworkDiagnosticRunner", "Clock check failed", e);
        }
        out.append("\n");
        return out.toString();
    }

    /**
     * generateReport submits these run methods rather than the checks themselves; each passes its
     * argument through and returns the section text unchanged.
     */
    private static String runClockCheck(SimpleDateFormat simpleDateFormat) {
        return clockCheck(simpleDateFormat);
    }

    /**
     * Reports the active network and Wi-Fi details from the platform services. The only shared
     * state it writes is tetheredNetwork, and a missing service or null info simply omits those
     * lines.
     */
    private static String networkInfoCheck(Context context) {
        StringBuilder out = new StringBuilder();
        out.append("--- 2. Network Info ---\n");
        CrashTracker.leaveBreadcrumb("NetDiag: network info");
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNet = cm.getActiveNetworkInfo();
                // The text stays "none" when no network is active, and the Connected and Extra
                // info lines are then skipped.
                String activeNetworkText = "none";
                if (activeNet != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(activeNet.getTypeName());
                    sb.append(" [");
                    sb.append(activeNet.getState());
                    sb.append("]");
                    activeNetworkText = sb.toString();
                }
                out.append("Active network: ").append(activeNetworkText).append("\n");
                if (activeNet != null) {
                    out.append("Connected: ").append(activeNet.isConnected()).append("\n");
                    out.append("Extra info: ").append(activeNet.getExtraInfo()).append("\n");
                }
            }
            // WifiManager is taken from the application context; a null manager skips every Wi-Fi
            // and DHCP line.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo wi = wm.getConnectionInfo();
                if (wi != null) {
                    out.append("WiFi SSID: ").append(wi.getSSID()).append("\n");
                    out.append("BSSID: ").append(wi.getBSSID()).append("\n");
                    // WifiInfo and DhcpInfo store IPv4 addresses as ints, so
                    // Formatter.formatIpAddress converts each one to dotted text, for example 0
                    // becomes 0.0.0.0.
                    out.append("IP: ").append(Formatter.formatIpAddress(wi.getIpAddress())).append("\n");
                    out.append("Link speed: ").append(wi.getLinkSpeed()).append(" Mbps\n");
                    out.append("RSSI: ").append(wi.getRssi()).append(" dBm\n");
                }
                DhcpInfo dhcp = wm.getDhcpInfo();
                if (dhcp != null) {
                    out.append("Gateway: ").append(Formatter.formatIpAddress(dhcp.gateway)).append("\n");
                    out.append("DNS1: ").append(Formatter.formatIpAddress(dhcp.dns1)).append("\n");
                    out.append("DNS2: ").append(Formatter.formatIpAddress(dhcp.dns2)).append("\n");
                    // A zero gateway together with a zero first DNS server is treated as a
                    // tethered or hotspot link. The check still succeeds and only the flag is
                    // raised.
                    if (dhcp.gateway == 0 && dhcp.dns1 == 0) {
                        tetheredNetwork = true;
                        out.append("Gateway/DNS 0.0.0.0 — tethered/hotspot\n");
                    }
                }
            }
        } catch (Exception e) {
            out.append("ERROR: ").append(e.getMessage()).append("\n");
            CrashTracker.logException("NetworkDiagnosticRunner", "Network info failed", e);
        }
        out.append("\n");
        return out.toString();
    }

    private static String runNetworkInfoCheck(Context context) {
        return networkInfoCheck(context);
    }

    /**
     * Asks each service in publicIpServices for the plain-text public address, with 10-second
     * connect and read timeouts. Per-service failures are listed, and the loop stops at the first
     * usable answer.
     */
    private static String publicIpLookup() {
        StringBuilder out = new StringBuilder();
        out.append("--- 3. Public IP Address ---\n");
        out.append("Device public IP (for ISP/routing identification).\n\n");
        CrashTracker.leaveBreadcrumb("NetDiag: public IP lookup");
        for (String url : publicIpServices) {
            HttpURLConnection conn = null;
            try {
                long start = System.currentTimeMillis();
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("User-Agent", "NookDiagnostic/1.0");
                // Timing covers connection setup through the status line; the body is read after
                // the stopwatch stops.
                int status = conn.getResponseCode();
                long ms = System.currentTimeMillis() - start;
                if (status == 200) {
                    // Only the first body line is used, trimmed of surrounding whitespace.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String ip = reader.readLine();
                    reader.close();
                    if (ip != null) {
                        publicIp = ip.trim();
                        out.append("Public IP: ").append(publicIp).append("\n");
                        out.append("Source: ").append(url).append("\n");
                        out.append("Time: ").append(ms).append(" ms\n");
                        if (conn != null) {
                            conn.disconnect();
                        }
                        // break skips the HTTP status line below, so a successful service is
                        // reported only by the three lines above.
                        break;
                    }
                }
                // Reached both for a non-200 status and for a 200 with no body line; the loop then
                // moves on to the next service.
                out.append("HTTP ").append(status).append(" from ").append(url).append("\n");
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                out.append(url).append(": ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).append("\n");
                CrashTracker.logException("NetworkDiagnosticRunner", "Public IP lookup failed: " + url, e);
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Throwable th) {
                if (conn != null) {
                    conn.disconnect();
                }
                throw th;
            }
        }
        // A 200 whose first line is blank stores an empty string and ends the loop, so it is
        // reported here as a failure too.
        if (publicIp.isEmpty()) {
            out.append("ERROR: All public IP services failed\n");
        }
        out.append("\n");
        return out.toString();
    }

    private static String runPublicIpCheck() {
        return publicIpLookup();
    }

    /**
     * Resolves the host with the platform resolver. On success it sets primaryDnsOk whichever host
     * is passed, and collects the IPv4 answers used later by the mismatch test and the connection
     * details.
     */
    private static String dnsResolutionCheck(String host, String label) {
        StringBuilder out = new StringBuilder();
        out.append("--- 4. DNS Resolution (").append(label).append(") ---\n");
        CrashTracker.leaveBreadcrumb("NetDiag: DNS resolution " + host);
        try {
            long start = System.currentTimeMillis();
            // getAllByName throws UnknownHostException when nothing resolves, so the flags below
            // are reached only after at least one address came back.
            InetAddress[] addresses = InetAddress.getAllByName(host);
            long elapsed = System.currentTimeMillis() - start;
            out.append("Host: ").append(host).append("\n");
            primaryDnsOk = true;
            out.append("Resolved IPs: ").append(Arrays.toString(addresses)).append("\n");
            out.append("Time: ").append(elapsed).append(" ms\n");
            for (InetAddress addr : addresses) {
                if (addr instanceof Inet4Address) {
                    resolvedIps.add(addr.getHostAddress());
                }
                if (addr instanceof Inet6Address) {
                    ipv6Seen = true;
                } else if ((addr instanceof Inet4Address) && resolvedIp.isEmpty()) {
                    resolvedIp = addr.getHostAddress();
                }
            }
        } catch (Exception e) {
            out.append("FAILED: ").append(e.getMessage()).append("\n");
            CrashTracker.logException("NetworkDiagnosticRunner", "DNS resolution failed for " + host, e);
        }
        out.append("\n");
        return out.toString();
    }

    private static String runPrimaryDnsCheck() {
        // The same host is used by the alternate DNS, CNAME, second TLS, TCP timing, reverse DNS
        // and traceroute checks, so all those sections describe one name.
        return dnsResolutionCheck("cloud.vendor.example", "Primary DNS");
    }

    // Builds a minimal DNS query packet (one A/IN question, recursion desired).
    private static byte[] buildDnsQuery(String hostname) {
        // The name length counts each label plus one length byte. For "a.bc" that is 2 + 3 = 5,
        // giving an array of 17 + 5 = 22 bytes: a 12-byte header, 5 label bytes, the terminating
        // zero, and 4 bytes of type and class.
        String[] parts = hostname.split("\\.");
        int nameLen = 0;
        for (String part : parts) {
            nameLen += part.length() + 1;
        }
        byte[] query = new byte[17 + nameLen];
        // The header is a fixed transaction ID, flags with the recursion bit set, and a question
        // count of 1. The answer, authority and additional counts stay zero from array
        // initialisation.
        query[0] = 0x12;
        query[1] = 0x34;
        query[2] = 0x01;
        query[3] = 0x00;
        query[4] = 0x00;
        query[5] = 0x01;
        // Each label is written as its length byte followed by its characters. For "a.bc" this
        // fills indexes 12 through 16 with 1, 'a', 2, 'b', 'c' and leaves offset at 17. Characters
        // are cast straight to bytes, so only ASCII names encode correctly.
        int offset = 12;
        for (String part : parts) {
            offset++;
            query[offset - 1] = (byte) part.length();
            for (char c : part.toCharArray()) {
                query[offset] = (byte) c;
                offset++;
            }
        }
        // The zero at offset ends the name; the next four bytes set QTYPE 1 (A) and QCLASS 1 (IN).
        // For "a.bc" they land at indexes 18 to 21, the last slot of the array.
        int qtypeOffset = offset + 1;
        query[offset] = 0x00;
        query[qtypeOffset] = 0x00;
        query[qtypeOffset + 1] = 0x01;
        query[qtypeOffset + 2] = 0x00;
        query[qtypeOffset + 3] = 0x01;
        return query;
    }

    // Reads a DNS name, following at most 10 compression pointers.
    private static String readDnsName(byte[] data, int offset, int maxPos) {
        StringBuilder name = new StringBuilder();
        int hops = 0;
        // The loop stops at the end bound, at a zero length byte, or after ten pointer jumps, so a
        // pointer cycle in a reply cannot loop forever.
        while (offset < maxPos && data[offset] != 0 && hops < 10) {
            if ((data[offset] & 0xC0) == 0xC0) {
                // A pointer's low six bits and the next byte form an absolute offset from the
                // start of the message. For example, C0 0C jumps to offset 12, where the question
                // name begins.
                offset = ((data[offset] & 0x3F) << 8) | (data[offset + 1] & 0xFF);
                hops++;
            } else {
                // Labels are copied character by character with a dot between them, stopping early
                // if the bound is reached mid-label.
                int len = data[offset] & 0xFF;
                offset++;
                if (name.length() > 0) {
                    name.append(".");
                }
                for (int i = 0; i < len && offset < maxPos; i++) {
                    name.append((char) (data[offset] & 0xFF));
                    offset++;
                }
            }
        }
        return name.toString();
    }

    /**
     * Pulls the IPv4 addresses out of the A records of a DNS reply, in the order they appear.
     * Other record types are stepped over by their data length.
     */
    private static String[] parseAnswerAddresses(byte[] response, int len) {
        try {
            // ANCOUNT, the number of answer records, is read big-endian from header bytes 6 and 7.
            int ancount = ((response[6] & 0xFF) << 8) | (response[7] & 0xFF);
            int offset = 12;
            // Steps over the question name, starting at the end of the 12-byte header. A length
            // byte skips its label, and a compression pointer ends the name in two bytes.
            while (offset < len) {
                byte labelByte = response[offset];
                if (labelByte == 0) {
                    break;
                }
                if ((labelByte & 0xC0) == 0xC0) {
                    offset += 2;
                    break;
                }
                offset += (labelByte & 0xFF) + 1;
            }
            // After the terminating zero come QTYPE and QCLASS, two bytes each, which is why
            // offset moves by 4 to reach the first answer.
            if (offset < len && response[offset] == 0) {
                offset++;
            }
            offset += 4;
            List<String> ips = new ArrayList<>();
            for (int i = 0; i < ancount && offset < len; i++) {
                // An answer owner name is either a two-byte pointer or a full label sequence
                // ending in zero.
                if ((response[offset] & 0xC0) == 0xC0) {
                    offset += 2;
                } else {
                    while (offset < len) {
                        byte labelByte = response[offset];
                        if (labelByte == 0) {
                            break;
                        }
                        offset += (labelByte & 0xFF) + 1;
                    }
                    offset++;
                }
                // Each record needs its fixed 10 bytes (type 2, class 2, TTL 4, data length 2)
                // inside the received length, or parsing stops with what has been found so far.
                if (offset + 10 > len) {
                    break;
                }
                int rtype = ((response[offset] & 0xFF) << 8) | (response[offset + 1] & 0xFF);
                int rdlen = ((response[offset + 8] & 0xFF) << 8) | (response[offset + 9] & 0xFF);
                int dataStart = offset + 10;
                // Only type 1 with exactly four data bytes becomes a dotted address. A CNAME or
                // any other record is passed over by the offset update below.
                if (rtype == 1 && rdlen == 4 && dataStart + 4 <= len) {
                    ips.add((response[dataStart] & 0xFF) + "." + (response[dataStart + 1] & 0xFF) + "." + (response[dataStart + 2] & 0xFF) + "." + (response[dataStart + 3] & 0xFF));
                }
                offset = dataStart + rdlen;
            }
            return ips.toArray(new String[0]);
        } catch (Exception e) {
            return new String[]{"parse error: " + e.getMessage()};
        }
    }

    private static String alternateDnsQuery(String host) {
        StringBuilder out = new StringBuilder();
        out.append("--- 5. Alternate DNS (8.8.8.8) ---\n");
        out.append("Google DNS cross-check (8.8.8.8).\n\n");
        CrashTracker.leaveBreadcrumb("NetDiag: alternate DNS " + host);
        DatagramSocket socket = null;
        try {
            long start = System.currentTimeMillis();
            byte[] query = buildDnsQuery(host);
            socket = new DatagramSocket();
            // Without a timeout, receive would block the pool thread until a reply arrived; here
            // it gives up after 5 seconds with SocketTimeoutException.
            socket.setSoTimeout(5000);
            InetAddress dns = InetAddress.getByName("8.8.8.8");
            DatagramPacket send = new DatagramPacket(query, query.length, dns, 53);
            socket.send(send);
            // A UDP DatagramPacket keeps only as many bytes as its buffer holds, so any reply
            // beyond 512 bytes is cut at that length. recv.getLength then bounds the parse.
            byte[] recvBuf = new byte[512];
            DatagramPacket recv = new DatagramPacket(recvBuf, recvBuf.length);
            socket.receive(recv);
            long elapsed = System.currentTimeMillis() - start;
            // The socket is closed here on success and in the catch on failure, so each path
            // closes it once.
            socket.close();
            String[] ips = parseAnswerAddresses(recvBuf, recv.getLength());
            out.append("Host: ").append(host).append(" via 8.8.8.8\n");
            out.append("Resolved IPs: ").append(Arrays.toString(ips)).append("\n");
            out.append("Time: ").append(elapsed).append(" ms\n");
            // The flag means the resolver answered, not that it returned addresses. An empty ips
            // array leaves alternateResolvedIp empty, and that alone disables the mismatch test.
            alternateDnsOk = true;
            alternateResolvedIps.addAll(Arrays.asList(ips));
            if (ips.length > 0) {
                alternateResolvedIp = ips[0];
            }
        } catch (Exception e) {
            out.append("FAILED: ").append(e.getMessage()).append("\n");
            CrashTracker.logException("NetworkDiagnosticRunner", "Alternate DNS failed for " + host, e);
            if (socket != null) {
                socket.close();
            }
        }
        out.append("\n");
        return out.toString();
    }

    private static String runAlternateDnsCheck() {
        return alternateDnsQuery("cloud.vendor.example");
    }

    /**
     * Requests a public endpoint that answers 204 with no body. Only that exact status sets
     * internetOk; any other status is printed as unexpected and leaves the flag false.
     */
    private static String httpConnectivityCheck() {
        StringBuilder out = new StringBuilder();
        out.append("--- 6. HTTP Connectivity ---\n");
        CrashTracker.leaveBreadcrumb("NetDiag: HTTP connectivity");
        try {
            long start = System.currentTimeMillis();
            HttpURLConnection conn = (HttpURLConnection) new URL("https://clients3.google.com/generate_204").openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            conn.setRequestProperty("Connection", "close");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // The timing covers connect, TLS and the status line, because getResponseCode waits
            // for the reply.
            conn.connect();
            int status = conn.getResponseCode();
            long elapsed = System.currentTimeMillis() - start;
            conn.disconnect();
            out.append("URL: ").append("https://clients3.google.com/generate_204").append("\n");
            out.append("Status: ").append(status).append("\n");
            out.append("Time: ").append(elapsed).append(" ms\n");
            internetOk = status == 204;
            out.append("Result: ").append(status == 204 ? "OK" : "Unexpected status " + status).append("\n");
        } catch (Exception e) {
            out.append("FAILED: ").append(e.getMessage()).append("\n");
            CrashTracker.logException("NetworkDiagnosticRunner", "HTTP connectivity check failed", e);
        }
        out.append("\n");
        return out.toString();
    }

    private static String runHttpCheck() {
        return httpConnectivityCheck();
    }

    /**
     * Hashes the certificate's encoded form with SHA-256 and prints it as colon-separated
     * uppercase hex pairs. The 32 digest bytes give 95 characters, such as "AB:01:…". Failures
     * come back as text so that the chain listing continues.
     */
    private static String sha256Fingerprint(X509Certificate cert) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(cert.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    sb.append(":");
                }
                sb.append(String.format("%02X", digest[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }

    /**
     * Opens a TLS connection using the platform's default trust managers and reports the protocol,
     * cipher, time and peer chain. Outcomes are recorded in the static fields matching the host
     * name.
     */
    private static String tlsHandshakeCheck(String host, int port, String label) {
        StringBuilder out = new StringBuilder();
        out.append("--- ").append(label).append(" ---\n");
        CrashTracker.leaveBreadcrumb("NetDiag: TLS handshake " + host);
        SSLSocket socket = null;
        try {
            KeyStore ks = null;
            // TrustManagerFactory.init with a null KeyStore loads the system default trust store,
            // so validation follows the device CA set.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext tmRes = SSLContext.getInstance("TLS");
            tmRes.init(null, tmf.getTrustManagers(), null);
            SocketFactory factory = tmRes.getSocketFactory();
            // The start time is taken before createSocket, which resolves the host and connects
            // TCP, so the handshake time also includes the DNS lookup and the TCP connect.
            long start = System.currentTimeMillis();
            socket = (SSLSocket) factory.createSocket(host, port);
            socket.setSoTimeout(10000);
            socket.startHandshake();
            long elapsed = System.currentTimeMillis() - start;
            SSLSession session = socket.getSession();
            String protocol = session.getProtocol();
            out.append("Host: ").append(host).append(":").append(port).append("\n");
            out.append("Protocol: ").append(protocol).append("\n");
            out.append("Cipher: ").append(session.getCipherSuite()).append("\n");
            out.append("Handshake time: ").append(elapsed).append(" ms\n");
            // Results are routed by exact host string. A host outside these three only produces
            // text, and the third host records just its flag and time.
            if (host.equals("www.google.com")) {
                googleTlsOk = true;
                googleProtocol = protocol;
                googleHandshakeMs = elapsed;
            } else if (host.equals("cloud.vendor.example")) {
                bncsTlsOk = true;
                bncsProtocol = protocol;
                bncsHandshakeMs = elapsed;
            } else if (host.equals("store.vendor.example")) {
                nookTlsOk = true;
                nookHandshakeMs = elapsed;
            }
            // The chain is listed in the order the peer sent it. Entries that are not X.509 are
            // counted in the header but not printed.
            Certificate[] peerCerts = session.getPeerCertificates();
            out.append("Certificate chain (").append(peerCerts.length).append(" certs):\n");
            for (int i = 0; i < peerCerts.length; i++) {
                if (peerCerts[i] instanceof X509Certificate) {
                    X509Certificate cert = (X509Certificate) peerCerts[i];
                    out.append("  [").append(i).append("] Subject: ").append(cert.getSubjectDN()).append("\n");
                    out.append("       Issuer: ").append(cert.getIssuerDN()).append("\n");
                    out.append("       Valid: ").append(cert.getNotBefore()).append(" — ").append(cert.getNotAfter()).append("\n");
                    out.append("       SHA-256: ").append(sha256Fingerprint(cert)).append("\n");
                }
            }
        } catch (SSLHandshakeException e) {
            out.append("SSL HANDSHAKE FAILED: ").append(e.getMessage()).append("\n");
            // The whole cause chain is printed, because the handshake exception message alone
            // often omits the validation failure behind it.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                out.append("  Caused by: ").append(cause.getClass().getSimpleName()).append(": ").append(cause.getMessage()).append("\n");
            }
            // Only the first two hosts keep their error text; bncsTlsError is shown under the
            // summary's TLS-difference problem.
            if (host.equals("www.google.com")) {
                googleTlsError = e.getMessage();
            } else if (host.equals("cloud.vendor.example")) {
                bncsTlsError = e.getMessage();
            }
            CrashTracker.logException("NetworkDiagnosticRunner", "TLS handshake failed for " + host, e);
        } catch (Exception e2) {
            out.append("ERROR: ").append(e2.getClass().getSimpleName()).append(": ").append(e2.getMessage()).append("\n");
            if (host.equals("www.google.com")) {
                googleTlsError = e2.getMessage();
            } else if (host.equals("cloud.vendor.example")) {
                bncsTlsError = e2.getMessage();
            }
            CrashTracker.logException("NetworkDiagnosticRunner", "TLS handshake error for " + host, e2);
        } catch (Throwable th) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e3) {
                }
            }
            throw th;
        }
        // Reached after success and after both handled exception types, so the socket is closed in
        // each of those cases.
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e4) {
            }
        }
        out.append("\n");
        return out.toString();
    }

    private static String runGoogleTlsCheck() {
        // The label is printed verbatim as the section heading, which is why it carries the
        // section number.
        return tlsHandshakeCheck("www.google.com", 443, "7. Third-party HTTPS Control (Google)");
    }

    private static String runBncsTlsCheck() {
        return tlsHandshakeCheck("cloud.vendor.example", 443, "8. TLS Handshake — cloud.vendor.example");
    }

    private static String runNookTlsCheck() {
        return tlsHandshakeCheck("store.vendor.example", 443, "9. TLS Handshake — store.vendor.example");
    }

    private static String cnameCheck(String host) {
        StringBuilder out = new StringBuilder();
        out.append("--- 10. DNS CNAME Chain — ").append(host).append(" ---\n");
        out.append("CNAME chain (CDN fronting check).\n\n");
        CrashTracker.leaveBreadcrumb("NetDiag: CNAME chain " + host);
        DatagramSocket socket = null;
        try {
            byte[] query = buildDnsQuery(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(5000);
            InetAddress dns = InetAddress.getByName("8.8.8.8");
            DatagramPacket send = new DatagramPacket(query, query.length, dns, 53);
            socket.send(send);
            byte[] recvBuf = new byte[512];
            DatagramPacket recv = new DatagramPacket(recvBuf, recvBuf.length);
            socket.receive(recv);
            socket.close();
            // The header and question-skipping steps match parseAnswerAddresses: ANCOUNT from
            // bytes 6 and 7, then the question name, then 4 bytes of type and class.
            int ancount = ((recvBuf[6] & 0xFF) << 8) | (recvBuf[7] & 0xFF);
            int offset = 12;
            while (offset < recv.getLength()) {
                byte labelByte = recvBuf[offset];
                if (labelByte == 0) {
                    break;
                }
                if ((labelByte & 0xC0) == 0xC0) {
                    offset += 2;
                    break;
                }
                offset += (labelByte & 0xFF) + 1;
            }
            if (offset < recv.getLength() && recvBuf[offset] == 0) {
                offset++;
            }
            offset += 4;
            out.append(host).append("\n");
            // The answer loop stops at ANCOUNT records or at the end of the received bytes,
            // whichever comes first.
            for (int i = 0; i < ancount && offset < recv.getLength(); i++) {
                if ((recvBuf[offset] & 0xC0) == 0xC0) {
                    offset += 2;
                } else {
                    while (true) {
                        if (offset >= recv.getLength() || recvBuf[offset] == 0) {
                            break;
                        }
                        offset = offset + ((recvBuf[offset] & 0xFF) + 1);
                    }
                    offset++;
                }
                if (offset + 10 > recv.getLength()) {
                    break;
                }
                int rtype = ((recvBuf[offset] & 0xFF) << 8) | (recvBuf[offset + 1] & 0xFF);
                int rdlen = ((recvBuf[offset + 8] & 0xFF) << 8) | (recvBuf[offset + 9] & 0xFF);
                int rdataOffset = offset + 10;
                // CNAME data is itself a domain name that may use compression pointers into
                // earlier parts of the reply, so readDnsName is given the whole buffer and the
                // received length.
                if (rtype == 5 && rdataOffset + rdlen <= recv.getLength()) {
                    String cname = readDnsName(recvBuf, rdataOffset, recv.getLength());
                    out.append("  CNAME → ").append(cname).append("\n");
                } else if (rtype == 1 && rdlen == 4 && rdataOffset + 4 <= recv.getLength()) {
                    String ip = (recvBuf[rdataOffset] & 0xFF) + "." + (recvBuf[rdataOffset + 1] & 0xFF) + "." + (recvBuf[rdataOffset + 2] & 0xFF) + "." + (recvBuf[rdataOffset + 3] & 0xFF);
                    out.append("  A → ").append(ip).append("\n");
                }
                // Every record advances by its data length, so types other than 1 and 5, such as
                // AAAA, are skipped without a line.
                offset = rdataOffset + rdlen;
            }
        } catch (Exception e) {
            out.append("FAILED: ").append(e.getMessage()).append("\n");
            CrashTracker.logException("NetworkDiagnosticRunner", "CNAME chain failed for " + host, e);
            if (socket != null) {
                socket.close();
            }
        }
        out.append("\n");
        return out.toString();
    }

    private static String runCnameCheck() {
        return cnameCheck("cloud.vendor.example");
    }

    /**
     * Makes three sequential HTTPS requests to the same URL, each on a new connection with
     * "Connection: close". It prints the per-hit status, time and identifying headers, and
     * accumulates sum, minimum and maximum times for the summary.
     */
    private static String lbConsistencyCheck() {
        StringBuilder out = new StringBuilder();
        out.append("--- 11. BNCS Load Balancer Consistency ---\n");
        out.append("3 consecutive hits — checking response time consistency.\n\n");
        CrashTracker.leaveBreadcrumb("NetDiag: LB consistency check");
        int hit = 1;
        HttpsURLConnection conn = null;
        int timedHits = 0;
        try {
            int hitCount = 3;
            while (hit <= hitCount) {
                conn = (HttpsURLConnection) new URL("https://cloud.vendor.example/bncloud/serviceD?version=1").openConnection();
                conn.setRequestProperty("User-Agent", "Android");
                conn.setRequestProperty("Connection", "close");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // The timer starts after the connection is configured and stops at the status
                // line. It covers connect, TLS and waiting for the response headers, but not the
                // body read below.
                long start = System.currentTimeMillis();
                conn.connect();
                int status = conn.getResponseCode();
                long elapsed = System.currentTimeMillis() - start;
                String tracking = conn.getHeaderField("X-BN-Tracking-Id");
                String servedBy = conn.getHeaderField("X-Served-By");
                String cookie = conn.getHeaderField("Set-Cookie");
                String proto = conn.getHeaderField("X-Android-Selected-Protocol");
                // When the protocol header is absent the hit is printed as http/1.1.
                if (proto == null) {
                    proto = "http/1.1";
                }
                // Timing is recorded before the body is read, so a hit that fails while draining
                // still counts toward timedHits.
                lbTotalMs += elapsed;
                timedHits++;
                if (elapsed > maxLbResponseMs) {
                    maxLbResponseMs = elapsed;
                }
                if (elapsed < minLbResponseMs) {
                    minLbResponseMs = elapsed;
                }
                out.append("  Hit ").append(hit).append(": ");
                out.append("status=").append(status);
                out.append(", time=").append(elapsed).append("ms");
                out.append(", proto=").append(proto);
                if (tracking != null) {
                    out.append(", tracking=").append(tracking);
                }
                if (servedBy != null) {
                    out.append(", served-by=").append(servedBy);
                }
                if (cookie != null) {
                    // Only the cookie name, the text before the first '=', is printed. A cookie
                    // without a name before '=' prints nothing.
                    int eq = cookie.indexOf('=');
                    if (eq > 0) {
                        out.append(", cookie=").append(cookie.substring(0, eq));
                    }
                }
                out.append("\n");
                // HttpURLConnection's getInputStream throws for statuses of 400 and above, so
                // those responses are drained from the error stream instead. Reading to -1
                // consumes the whole body before the connection is dropped.
                InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (is != null) {
                    while (is.read() != -1) {
                    }
                    is.close();
                }
                conn.disconnect();
                hit++;
            }
            // Turns the sum into a mean over three hits; for example 120 + 150 + 180 = 450 becomes
            // 150. Integer division drops any remainder.
            lbTotalMs /= 3;
        } catch (Exception e) {
            out.append("FAILED: ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).append("\n");
            CrashTracker.logException("NetworkDiagnosticRunner", "LB consistency check failed", e);
            // After a failure the mean uses only the hits that were timed. For example, 100 and
            // 140 ms followed by a failure gives 120. With no timed hit the total stays 0 and the
            // summary omits the average line.
            if (timedHits > 0) {
                lbTotalMs /= timedHits;
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        out.append("\n");
        return out.toString();
    }

    private static String runLbConsistencyCheck() {
        return lbConsistencyCheck();
    }

    /**
     * Rebuilds the EndpointRegister request: device fields plus a hash of serial, model and a
     * random number, wrapped in a protobuf envelope. It POSTs the serialised bytes to the
     * configured URL and classifies the reply, recording tokenOk, tokenHttpStatus and tokenError
     * for the summary.
     */
    private static String deviceTokenRequest(Context context) {
        StringBuilder out = new StringBuilder();
        out.append("--- 12. Device Token Request ---\n");
        out.append("EndpointRegister call — same request used during authentication.\n\n");
        CrashTracker.leaveBreadcrumb("NetDiag: device token request");
        try {
            String gpbUrl = AccountHelper.getGpbServerUrl(context);
            out.append("GPB URL: ").append(gpbUrl != null ? gpbUrl : "(null)").append("\n");
            // Without a URL no request is made; tokenError is set, so the summary can flag the
            // failure when internet access works.
            if (gpbUrl == null) {
                out.append("ERROR: No GPB server URL configured\n");
                tokenError = "No GPB URL";
            } else {
                String serial = AccountHelper.getSerialNumber(context);
                String model = AccountHelper.getModel(context);
                String swVersion = DeviceUtils.getTwoDigitSoftwareVersionFromManifest(context);
                String buildNumber = DeviceUtils.getVersionNameFromManifest(context);
                String country = DeviceUtils.getCountryOfResidence(context);
                out.append("Device: ").append(model).append(" / ").append(swVersion).append("\n");
                // Serial, model and two-digit software version are required and must be non-empty.
                // Build number and country are optional and get defaults further down.
                if (serial == null || serial.isEmpty() || model == null || model.isEmpty() || swVersion == null || swVersion.isEmpty()) {
                    out.append("ERROR: Missing device info (serial/model/version)\n");
                    tokenError = "Missing device info";
                } else {
                    // The Result supplies the random number and the encrypted value sent together
                    // in the auth request; a null Result stops here with tokenError set.
                    DataEncryptorUtil.Result hash = DataEncryptorUtil.encryptSerialModelAndRandom(serial, model, AccountHelper.getHashKey(context));
                    if (hash == null) {
                        out.append("ERROR: Encryption failed\n");
                        tokenError = "Encryption failed";
                    } else {
                        GpbCommons.DeviceV1.Builder deviceInfo = GpbCommons.DeviceV1.newBuilder();
                        deviceInfo.setSerialNum(serial);
                        deviceInfo.setModel(model);
                        deviceInfo.setSoftwareVersion(swVersion);
                        // Generated protobuf setters reject null arguments, so a missing build
                        // number becomes an empty string. The optional country is set only when
                        // present.
                        if (buildNumber == null) {
                            buildNumber = "";
                        }
                        deviceInfo.setBuildNumber(buildNumber);
                        deviceInfo.setEndpointType("Android");
                        if (country != null) {
                            deviceInfo.setCountryOfResidence(country);
                        }
                        // The random number is sent as decimal text in deviceRand, alongside the
                        // encrypted value in deviceHash.
                        GpbDevice.DeviceAuthRequestV1 authRequest = GpbDevice.DeviceAuthRequestV1.newBuilder()
                                .setDevice(deviceInfo.build())
                                .setDeviceRand(Integer.toString(hash.getRandomNumber()))
                                .setDeviceHash(hash.getEncryption()).build();
                        Envelope.EnvelopeRequestV1.Builder envelope = Envelope.EnvelopeRequestV1.newBuilder();
                        // The envelope falls back to provider country "US" when none is known, and
                        // always sends locale en-US.
                        envelope.setCommand("EndpointRegister")
                                .setVersion(Integer.parseInt("1"))
                                .setPayload(ByteString.copyFrom(authRequest.toByteArray()))
                                .setDeviceVersion(swVersion)
                                .setProviderCountry(country != null ? country : "US")
                                .setUserLocale(GpbCommons.LocaleV1.newBuilder().setLanguage("en").setCountry("US").build());
                        byte[] payloadBytes = envelope.build().toByteArray();
                        out.append("Command: ").append("EndpointRegister").append(" v").append("1").append("\n");
                        out.append("Payload size: ").append(payloadBytes.length).append(" bytes\n");
                        long tokenStart = System.currentTimeMillis();
                        // Opening the connection is outside the inner try, so a failure there is
                        // handled by the outer catches, which produce the same labels and
                        // tokenError texts.
                        HttpURLConnection conn = (HttpURLConnection) new URL(gpbUrl).openConnection();
                        try {
                            conn.setDoOutput(true);
                            conn.setConnectTimeout(30000);
                            conn.setReadTimeout(30000);
                            conn.setRequestProperty("User-Agent", "BnCloudReqSvc/0.1");
                            conn.setRequestProperty("Bn-Command", "EndpointRegister");
                            conn.setRequestProperty("Bn-Model", model);
                            conn.setRequestProperty("Bn-Swversion", swVersion);
                            conn.setRequestProperty("Bn-Serialnumber", serial);
                            conn.setRequestProperty("Bn-Build", buildNumber == null ? "" : buildNumber);
                            // Fixed-length streaming sends a Content-Length equal to the payload
                            // size and writes the bytes without buffering the whole body first.
                            conn.setFixedLengthStreamingMode(payloadBytes.length);
                            conn.getOutputStream().write(payloadBytes);
                            conn.getOutputStream().flush();
                            int status = conn.getResponseCode();
                            long elapsed = System.currentTimeMillis() - tokenStart;
                            out.append("HTTP status: ").append(status).append("\n");
                            out.append("Total time: ").append(elapsed).append(" ms\n");
                            out.append("Response headers:\n");
                            // Headers are walked by index until the first null value. The entry
                            // with a null key is printed alone; on HttpURLConnection this is
                            // usually the status line.
                            for (int i = 0; ; i++) {
                                String key = conn.getHeaderFieldKey(i);
                                String value = conn.getHeaderField(i);
                                if (value == null) {
                                    break;
                                }
                                if (key == null) {
                                    out.append("  ").append(value).append("\n");
                                } else {
                                    out.append("  ").append(key).append(": ").append(value).append("\n");
                                    // Set-Cookie values also get a decoded line
                                    // when decodeF5Cookie returns one.
                                    if (key.equalsIgnoreCase("Set-Cookie")) {
                                        String decoded = decodeF5Cookie(value);
                                        if (decoded != null) {
                                            out.append("  [F5 decoded] ").append(decoded).append("\n");
                                        }
                                    }
                                }
                            }
                            // Any 200 marks the server as reached. A missing or "0" error code is
                            // success, while a real GPB error or an unparseable body still sets
                            // tokenOk, with different result text.
                            if (status == 200) {
                                try {
                                    InputStream in = conn.getInputStream();
                                    Envelope.EnvelopeResponseV1 resp = Envelope.EnvelopeResponseV1.parseFrom(in);
                                    in.close();
                                    if (!resp.hasError() || !resp.getError().hasErrorCode() || "0".equals(resp.getError().getErrorCode())) {
                                        if (!resp.hasPayload() || resp.getPayload().isEmpty()) {
                                            out.append("Result: HTTP 200, empty payload\n");
                                            tokenOk = true;
                                            tokenHttpStatus = status;
                                        } else {
                                            out.append("Result: OK\n");
                                            tokenOk = true;
                                            tokenHttpStatus = status;
                                        }
                                    } else {
                                        String errCode = resp.getError().getErrorCode();
                                        String errText = "";
                                        if (resp.getError().hasErrorText()) {
                                            errText = resp.getError().getErrorText();
                                        }
                                        out.append("GPB error: ").append(errCode);
                                        if (!errText.isEmpty()) {
                                            out.append(" — ").append(errText);
                                        }
                                        out.append("\n");
                                        out.append("Result: GPB error (server reachable)\n");
                                        tokenOk = true;
                                        tokenHttpStatus = status;
                                    }
                                } catch (InvalidProtocolBufferException e) {
                                    out.append("Result: HTTP 200, bad protobuf: ").append(e.getMessage()).append("\n");
                                    tokenOk = true;
                                    tokenHttpStatus = status;
                                }
                            } else {
                                // For other statuses, one read of up to 200 bytes from the error
                                // body is shown as text. tokenError becomes, for example, "HTTP
                                // 503".
                                out.append("Result: HTTP ").append(status).append("\n");
                                try {
                                    InputStream errStream = conn.getErrorStream();
                                    if (errStream != null) {
                                        byte[] small = new byte[200];
                                        int n = errStream.read(small);
                                        if (n > 0) {
                                            out.append("Error body (first ").append(n).append(" bytes): ").append(new String(small, 0, n)).append("\n");
                                        }
                                        errStream.close();
                                    }
                                } catch (Exception e2) {
                                }
                                tokenError = "HTTP " + status;
                            }
                        } catch (SocketTimeoutException e3) {
                            out.append("TIMEOUT (-132): ").append(e3.getMessage()).append("\n");
                            tokenError = "SocketTimeout: " + e3.getMessage();
                        } catch (UnknownHostException e4) {
                            out.append("DNS FAILED (-114): ").append(e4.getMessage()).append("\n");
                            tokenError = "UnknownHost: " + e4.getMessage();
                        } catch (SocketException e5) {
                            out.append("SOCKET ERROR (-113): ").append(e5.getMessage()).append("\n");
                            tokenError = "Socket: " + e5.getMessage();
                        } catch (SSLException e6) {
                            out.append("SSL ERROR (-121): ").append(e6.getMessage()).append("\n");
                            tokenError = "SSL: " + e6.getMessage();
                        } catch (IOException e7) {
                            out.append("IO ERROR (-122): ").append(e7.getClass().getSimpleName()).append(": ").append(e7.getMessage()).append("\n");
                            tokenError = "IO: " + e7.getMessage();
                        } catch (Exception e8) {
                            out.append("ERROR (-101): ").append(e8.getClass().getSimpleName()).append(": ").append(e8.getMessage()).append("\n");
                            tokenError = "Transport: " + e8.getMessage();
                        } finally {
                            // The connection is released on every path once it has been opened,
                            // including after the catches above.
                            conn.disconnect();
                        }
                    }
                }
            }
        } catch (SocketTimeoutException e9) {
            out.append("TIMEOUT (-132): ").append(e9.getMessage()).append("\n");
            tokenError = "SocketTimeout: " + e9.getMessage();
        } catch (UnknownHostException e10) {
            out.append("DNS FAILED (-114): ").append(e10.getMessage()).append("\n");
            tokenError = "UnknownHost: " + e10.getMessage();
        } catch (SocketException e11) {
            out.append("SOCKET ERROR (-113): ").append(e11.getMessage()).append("\n");
            tokenError = "Socket: " + e11.getMessage();
        } catch (SSLException e12) {
            out.append("SSL ERROR (-121): ").append(e12.getMessage()).append("\n");
            tokenError = "SSL: " + e12.getMessage();
        } catch (IOException e13) {
            out.append("IO ERROR (-122): ").append(e13.getClass().getSimpleName()).append(": ").append(e13.getMessage()).append("\n");
            tokenError = "IO: " + e13.getMessage();
        } catch (Exception e14) {
            out.append("ERROR (-101): ").append(e14.getClass().getSimpleName()).append(": ").append(e14.getMessage()).append("\n");
            tokenError = "Transport: " + e14.getMessage();
        }
        out.append("\n");
        return out.toString();
    }

    private static String runDeviceTokenRequest(Context context) {
        return deviceTokenRequest(context);
    }

    /**
     * Measures the raw TCP connect and the TLS handshake separately. It first connects a plain
     * socket, then layers TLS over that same socket, so the two figures do not overlap.
     */
    private static String tcpVsTlsTiming(String host, int port) {
        StringBuilder out = new StringBuilder();
        out.append("--- 13. TCP Connect vs TLS Timing — ").append(host).append(" ---\n");
        out.append("Raw TCP vs TLS overhead breakdown.\n\n");
        CrashTracker.leaveBreadcrumb("NetDiag: TCP vs TLS timing " + host);
        Socket rawSocket = null;
        SSLSocket tlsSocket = null;
        try {
            InetAddress addr = InetAddress.getByName(host);
            out.append("Resolved: ").append(addr.getHostAddress()).append("\n");
            long tcpStart = System.currentTimeMillis();
            rawSocket = new Socket();
            // The connect waits at most 10 seconds. tcpOk and tcpConnectMs are stored right after
            // it, so a later TLS failure still leaves the TCP result recorded.
            rawSocket.connect(new InetSocketAddress(addr, port), 10000);
            long tcpMs = System.currentTimeMillis() - tcpStart;
            out.append("TCP connect: ").append(tcpMs).append(" ms\n");
            tcpOk = true;
            tcpConnectMs = tcpMs;
            // tlsStart is taken before the trust manager and context are built, so the TLS figure
            // includes that local setup as well as the handshake.
            long tlsStart = System.currentTimeMillis();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The cast selects the init(KeyStore) overload; an uncast null would be ambiguous with
            // init(ManagerFactoryParameters). A null KeyStore loads the system default trust
            // store.
            tmf.init((KeyStore) null);
            SSLContext tlsCtx = SSLContext.getInstance("TLS");
            tlsCtx.init(null, tmf.getTrustManagers(), null);
            // The host name is passed for the TLS layer over the existing socket. autoClose true
            // makes closing tlsSocket also close rawSocket, so the later close of rawSocket has no
            // further effect.
            tlsSocket = (SSLSocket) tlsCtx.getSocketFactory().createSocket(rawSocket, host, port, true);
            tlsSocket.setSoTimeout(10000);
            tlsSocket.startHandshake();
            long tlsMs = System.currentTimeMillis() - tlsStart;
            tlsHandshakeMs = tlsMs;
            out.append("TLS handshake: ").append(tlsMs).append(" ms\n");
            out.append("Total: ").append(tcpMs + tlsMs).append(" ms\n");
            out.append("Protocol: ").append(tlsSocket.getSession().getProtocol()).append("\n");
        } catch (SocketTimeoutException e) {
            out.append("TIMEOUT: ").append(e.getMessage()).append("\n");
            if (tlsSocket != null) {
                try {
                    tlsSocket.close();
                } catch (Exception e2) {
                }
            }
            if (rawSocket != null) {
                try {
                    rawSocket.close();
                } catch (Exception e2) {
                }
            }
            out.append("\n");
            return out.toString();
        } catch (Exception e) {
            out.append("ERROR: ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).append("\n");
            if (tlsSocket != null) {
                try {
                    tlsSocket.close();
                } catch (Exception e2) {
                }
            }
            if (rawSocket != null) {
                try {
                    rawSocket.close();
                } catch (Exception e2) {
                }
            }
            out.append("\n");
            return out.toString();
        } catch (Throwable th) {
            if (tlsSocket != null) {
                try {
                    tlsSocket.close();
                } catch (Exception e) {
                }
            }
            if (rawSocket != null) {
                try {
                    rawSocket.close();
                } catch (Exception e) {
                }
            }
            throw th;
        }
        // Reaching this point means the handshake succeeded, so tlsSocket is non-null here.
        try {
            tlsSocket.close();
        } catch (Exception e) {
        }
        if (rawSocket != null) {
            try {
                rawSocket.close();
            } catch (Exception e) {
            }
        }
        out.append("\n");
        return out.toString();
    }

    private static String runTcpVsTlsTiming() {
        return tcpVsTlsTiming("cloud.vendor.example", 443);
    }

    /**
     * Resolves every address for the host and asks for each one's canonical name.
     * getCanonicalHostName returns the address text itself when no reverse name is found, and that
     * case prints "(no PTR record)".
     */
    private static String reverseDnsCheck(String host) {
        StringBuilder out = new StringBuilder();
        out.append("--- 14. Reverse DNS / Edge Identification ---\n");
        out.append("PTR lookup on resolved IPs.\n\n");
        CrashTracker.leaveBreadcrumb("NetDiag: reverse DNS " + host);
        try {
            InetAddress[] addrs = InetAddress.getAllByName(host);
            for (InetAddress addr : addrs) {
                String ip = addr.getHostAddress();
                String ptr = addr.getCanonicalHostName();
                out.append("IP: ").append(ip).append("\n");
                out.append("Reverse DNS: ").append(ptr.equals(ip) ? "(no PTR record)" : ptr).append("\n");
            }
        } catch (Exception e) {
            out.append("FAILED: ").append(e.getMessage()).append("\n");
            CrashTracker.logException("NetworkDiagnosticRunner", "Reverse DNS failed for " + host, e);
        }
        out.append("\n");
        return out.toString();
    }

    private static String runReverseDnsCheck() {
        return reverseDnsCheck("cloud.vendor.example");
    }

    /**
     * Tries the system traceroute binary, limited to 10 hops with 1-second waits. If it cannot be
     * started, it probes each hop with a single ping of rising TTL. Either way the section lists
     * hop addresses and any reverse names.
     */
    private static String tracerouteCheck(String host) {
        StringBuilder out = new StringBuilder();
        out.append("--- 15. Traceroute — ").append(host).append(" ---\n");
        out.append("Network path to server. * = hop filtered ICMP.\n\n");
        CrashTracker.leaveBreadcrumb("NetDiag: traceroute " + host);
        Process process = null;
        try {
            // Any failure to start the binary is swallowed, leaving process null, which selects
            // the ping fallback below.
            process = Runtime.getRuntime().exec(new String[]{"/system/bin/traceroute", "-m", "10", "-w", "1", host});
        } catch (Exception e) {
        }
        try {
            if (process == null) {
                // Fallback: probe each hop with a single ping of increasing TTL
                out.append("Method: ping TTL probe (traceroute unavailable)\n");
                // The destination is resolved once so that a hop can be recognised as the target.
                String destIp = InetAddress.getByName(host).getHostAddress();
                int noReplyCount = 0;
                int ttl = 1;
                while (ttl <= 10) {
                    // Each probe sends one packet (-c 1) with the TTL limited to the hop number
                    // (-t) and waits one second (-W 1).
                    Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "1", "-t", String.valueOf(ttl), "-W", "1", host});
                    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    BufferedReader er = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                    StringBuilder pingOut = new StringBuilder();
                    while (true) {
                        String line = r.readLine();
                        if (line == null) {
                            break;
                        }
                        pingOut.append(line).append("\n");
                    }
                    while (true) {
                        String errLine = er.readLine();
                        if (errLine == null) {
                            break;
                        }
                        pingOut.append(errLine).append("\n");
                    }
                    r.close();
                    er.close();
                    p.waitFor();
                    String output = pingOut.toString();
                    String hostIp = "*";
                    String rtt = "";
                    Matcher ipMatcher = Pattern.compile("From (\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})").matcher(output);
                    Matcher timeMatcher = Pattern.compile("time=(\\d+\\.?\\d*)").matcher(output);
                    if (timeMatcher.find()) {
                        hostIp = destIp;
                        rtt = timeMatcher.group(1) + " ms";
                    } else if (ipMatcher.find()) {
                        hostIp = ipMatcher.group(1);
                    }
                    // Any reply resets the silent-hop counter, so only five silent hops in a row
                    // end the probe early.
                    if (hostIp.equals("*")) {
                        noReplyCount++;
                    } else {
                        noReplyCount = 0;
                    }
                    String ptr = "";
                    if (!hostIp.equals("*")) {
                        try {
                            String resolved = InetAddress.getByName(hostIp).getCanonicalHostName();
                            if (!resolved.equals(hostIp)) {
                                ptr = " (" + resolved + ")";
                            }
                        } catch (Exception e2) {
                        }
                    }
                    out.append(String.format("%2d  %s%s  %s\n", new Object[]{Integer.valueOf(ttl), hostIp, ptr, rtt}));
                    // The loop ends when the destination answers, after five consecutive silent
                    // hops, or after TTL 10.
                    if (!hostIp.equals(destIp)) {
                        if (noReplyCount >= 5) {
                            out.append("    (stopped — 5 consecutive timeouts)\n");
                            break;
                        }
                        ttl++;
                    } else {
                        break;
                    }
                }
            } else {
                out.append("Method: traceroute\n");
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                // At most 15 standard-output lines are kept. Error-stream lines are then added,
                // prefixed "ERR:", until 20 lines in total.
                int lines = 0;
                while (true) {
                    String line = reader.readLine();
                    if (line == null || lines >= 15) {
                        break;
                    }
                    out.append(line).append("\n");
                    lines++;
                }
                while (true) {
                    String err = errReader.readLine();
                    if (err == null || lines >= 20) {
                        break;
                    }
                    out.append("ERR: ").append(err).append("\n");
                    lines++;
                }
                reader.close();
                errReader.close();
                process.waitFor();
            }
        } catch (Exception e3) {
            out.append("FAILED: ").append(e3.getClass().getSimpleName()).append(": ").append(e3.getMessage()).append("\n");
            CrashTracker.logException("NetworkDiagnosticRunner", "Traceroute failed for " + host, e3);
        }
        out.append("\n");
        return out.toString();
    }

    private static String runTraceroute() {
        return tracerouteCheck("cloud.vendor.example");
    }

    /**
     * Prints the value from AccountHelper.getAkamaiEnvironment, or "(null)". It sets no shared
     * state, so it never affects the summary.
     */
    private static String akamaiEnvironmentCheck(Context context) {
        StringBuilder out = new StringBuilder();
        out.append("--- 16. Akamai Environment ---\n");
        out.append("Expected: \"Cloud\" (production).\n\n");
        try {
            String env = AccountHelper.getAkamaiEnvironment(context);
            out.append("Cloud Akamai Environment: ").append(env == null ? "(null)" : env).append("\n");
        } catch (Exception e) {
            out.append("ERROR: ").append(e.getMessage()).append("\n");
            CrashTracker.logException("NetworkDiagnosticRunner", "Akamai environment check failed", e);
        }
        out.append("\n");
        return out.toString();
    }

    private static String runAkamaiCheck(Context context) {
        return akamaiEnvironmentCheck(context);
    }

    /**
     * Waits up to 60 seconds for one section. A timeout, an interruption or a failed task becomes
     * a labelled error section, so the report keeps its sixteen sections in order. Calls run one
     * after another, so these waits can add up.
     */
    private static String collectResult(Future<String> future, String label) {
        try {
            return future.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            return "--- " + label + " ---\nERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage() + "\n\n";
        }
    }

    public static String generateReport(Context context) {
        StringBuilder out = new StringBuilder();
        // The formatter uses Locale.US so digits and the zone offset print the same way on every
        // device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        // The static fields persist between calls, so every one is reset before any task starts;
        // otherwise a previous report's results would carry into this summary.
        clockOffsetMs = 0;
        primaryDnsOk = false;
        alternateDnsOk = false;
        dnsMismatch = false;
        ipv6Seen = false;
        resolvedIp = "";
        alternateResolvedIp = "";
        resolvedIps = new ArrayList<>();
        alternateResolvedIps = new ArrayList<>();
        internetOk = false;
        tetheredNetwork = false;
        googleTlsOk = false;
        bncsTlsOk = false;
        nookTlsOk = false;
        googleProtocol = "";
        bncsProtocol = "";
        googleTlsError = "";
        bncsTlsError = "";
        googleHandshakeMs = 0;
        bncsHandshakeMs = 0;
        nookHandshakeMs = 0;
        tcpConnectMs = 0;
        tlsHandshakeMs = 0;
        tcpOk = false;
        tokenOk = false;
        tokenError = "";
        tokenHttpStatus = 0;
        lbTotalMs = 0;
        maxLbResponseMs = 0;
        minLbResponseMs = Long.MAX_VALUE;
        publicIp = "";
        // Six threads serve sixteen tasks, so tasks start in submission order and the later ones
        // wait in the queue until a thread frees up.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        try {
            Future<String> fClock = pool.submit(() -> runClockCheck(sdf));
            Future<String> fNetInfo = pool.submit(() -> runNetworkInfoCheck(context));
            Future<String> fPublicIp = pool.submit(() -> runPublicIpCheck());
            Future<String> fDns = pool.submit(() -> runPrimaryDnsCheck());
            Future<String> fAltDns = pool.submit(() -> runAlternateDnsCheck());
            Future<String> fHttp = pool.submit(() -> runHttpCheck());
            Future<String> fGoogleTls = pool.submit(() -> runGoogleTlsCheck());
            Future<String> fBncsTls = pool.submit(() -> runBncsTlsCheck());
            Future<String> fNookTls = pool.submit(() -> runNookTlsCheck());
            Future<String> fCname = pool.submit(() -> runCnameCheck());
            Future<String> fLb = pool.submit(() -> runLbConsistencyCheck());
            Future<String> fToken = pool.submit(() -> runDeviceTokenRequest(context));
            Future<String> fTcpVsTls = pool.submit(() -> runTcpVsTlsTiming());
            Future<String> fReverseDns = pool.submit(() -> runReverseDnsCheck());
            Future<String> fTraceroute = pool.submit(() -> runTraceroute());
            Future<String> fAkamai = pool.submit(() -> runAkamaiCheck(context));
            // Sections are joined in fixed numeric order, whatever order the tasks finished in.
            // The summary is built only after this, so the static fields hold the results of every
            // task collected in time.
            String results = collectResult(fClock, "1. Clock Check") + collectResult(fNetInfo, "2. Network Info") + collectResult(fPublicIp, "3. Public IP") + collectResult(fDns, "4. DNS Resolution") + collectResult(fAltDns, "5. Alternate DNS") + collectResult(fHttp, "6. HTTP Connectivity") + collectResult(fGoogleTls, "7. Google TLS") + collectResult(fBncsTls, "8. BNCS TLS") + collectResult(fNookTls, "9. store.vendor.example TLS") + collectResult(fCname, "10. CNAME Chain") + collectResult(fLb, "11. LB Consistency") + collectResult(fToken, "12. Device Token Request") + collectResult(fTcpVsTls, "13. TCP vs TLS") + collectResult(fReverseDns, "14. Reverse DNS") + collectResult(fTraceroute, "15. Traceroute") + collectResult(fAkamai, "16. Akamai Env");
            if (!resolvedIp.isEmpty() && !alternateResolvedIp.isEmpty()) {
                dnsMismatch = !new HashSet<>(resolvedIps).equals(new HashSet<>(alternateResolvedIps));
            }
            out.append("=== NOOK Network Diagnostic Report ===\n");
            StringBuilder sb = new StringBuilder();
            sb.append("Generated: ");
            sb.append(sdf.format(new Date()));
            sb.append("\n");
            out.append(sb.toString());
            out.append("\n");
            // The summary is placed before the detailed sections even though it was computed after
            // them.
            out.append(buildSummary());
            out.append("=== DETAILED TEST RESULTS ===\n\n");
            out.append(results);
            out.append("=== End of Report ===\n");
            return out.toString();
        } finally {
            // shutdown accepts no new tasks but does not stop running ones and does not wait for
            // them.
            pool.shutdown();
        }
    }

    // F5 BIG-IP persistence cookie: "<encoded IPv4>.<byte-swapped port>.0000"
    private static String decodeF5Cookie(String setCookie) {
        try {
            // The name is the text before the first '=', and the value runs to the next ';' or to
            // the end. For "srv=16885952.20480.0000; path=/" the value is "16885952.20480.0000".
            int eq = setCookie.indexOf('=');
            if (eq < 0) {
                return null;
            }
            String name = setCookie.substring(0, eq);
            int semi = setCookie.indexOf(';', eq);
            String value = semi > 0 ? setCookie.substring(eq + 1, semi) : setCookie.substring(eq + 1);
            // At least two dot-separated parts are needed. Non-numeric parts raise
            // NumberFormatException, and the method returns null.
            String[] parts = value.trim().split("\\.");
            if (parts.length >= 2) {
                try {
                    long encoded = Long.parseLong(parts[0]);
                    int port = Integer.parseInt(parts[1]);
                    long o1 = encoded & 255;
                    long o2 = (encoded >> 8) & 255;
                    long o3 = (encoded >> 16) & 255;
                    long o4 = (encoded >> 24) & 255;
                    int decodedPort = (((port & 255) << 8) | ((port >> 8) & 255));
                    // The masks above already keep each octet within 0–255 and decodedPort within
                    // 0–65535, so only a zero port or a zero address is rejected here.
                    if (o1 <= 255 && o2 <= 255 && o3 <= 255 && o4 <= 255 && decodedPort > 0 && decodedPort <= 65535 && encoded != 0) {
                        return name + " → backend " + o1 + "." + o2 + "." + o3 + "." + o4 + ":" + decodedPort;
                    }
                } catch (NumberFormatException nfe) {
                }
            }
            // A null result means the cookie does not fit this format, and the caller then prints
            // only the raw header.
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the quick status, analysis, recommendations and connection details purely from the
     * static fields written by the checks. Several problem rules can fire at once, and each adds
     * its own lines independently.
     */
    private static String buildSummary() {
        StringBuilder s = new StringBuilder();
        s.append("=== QUICK STATUS ===\n\n");
        StringBuilder sb = new StringBuilder();
        sb.append("  Internet access:     ");
        sb.append(internetOk ? "OK" : "FAILED");
        sb.append("\n");
        s.append(sb.toString());
        s.append("  DNS lookup:          ").append(primaryDnsOk ? "OK" : "FAILED").append("\n");
        String clockStatus = "OK";
        // More than 300000 ms (five minutes) reads as WRONG, and more than 60000 ms as SLIGHTLY
        // OFF. The printed seconds keep their sign, so an offset of -400000 shows "WRONG (off by
        // -400s)".
        if (Math.abs(clockOffsetMs) > 300000) {
            clockStatus = "WRONG (off by " + (clockOffsetMs / 1000) + "s)";
        } else if (Math.abs(clockOffsetMs) > 60000) {
            clockStatus = "SLIGHTLY OFF (" + (clockOffsetMs / 1000) + "s)";
        }
        s.append("  Device clock:        ").append(clockStatus).append("\n");
        s.append("  Google connection:   ").append(googleTlsOk ? "OK (" + googleHandshakeMs + " ms)" : "FAILED").append("\n");
        s.append("  NOOK server (BNCS):  ").append(bncsTlsOk ? "OK (" + bncsHandshakeMs + " ms)" : "FAILED").append("\n");
        s.append("  Device token request:").append(tokenOk ? "OK" : "FAILED").append("\n");
        s.append("\n");
        s.append("=== ANALYSIS ===\n\n");
        List<String> problems = new ArrayList<>();
        List<String> recommendations = new ArrayList<>();
        if (!internetOk) {
            problems.add("No internet connectivity — not service-specific.");
            recommendations.add("Verify WiFi is connected. Try loading a webpage in the browser. Captive portals on public networks may require browser sign-in first.");
        }
        // When both resolvers fail and the connectivity probe also failed, no DNS problem is
        // added, because the no-internet entry already covers it.
        if (!primaryDnsOk) {
            if (alternateDnsOk) {
                problems.add("ISP DNS cannot resolve the server, but Google DNS (8.8.8.8) can. Likely ISP-side DNS blocking or misconfiguration.");
                recommendations.add("Switch router DNS to 8.8.8.8 / 8.8.4.4.");
            } else if (internetOk) {
                problems.add("DNS resolution failed across all resolvers — possible temporary outage.");
                recommendations.add("Wait a few minutes, then retry. Restart router if it persists.");
            }
        }
        // dnsMismatch can be true only when resolvedIp is set, which requires primary DNS to have
        // succeeded, so this rule and the one above never fire together.
        if (dnsMismatch) {
            problems.add("DNS mismatch: ISP resolved " + resolvedIp + " but Google DNS resolved " + alternateResolvedIp + " — possible traffic redirection or filtering.");
            recommendations.add("Switch router DNS to 8.8.8.8 / 8.8.4.4.");
        }
        if (Math.abs(clockOffsetMs) > 300000) {
            // Minutes are truncated; an offset of 400000 ms reports "off by >6 minutes".
            problems.add("Device clock off by >" + (Math.abs(clockOffsetMs) / 60000) + " minutes — TLS cert validation will fail.");
            recommendations.add("Enable automatic date/time in device settings.");
        }
        // Comparing the two TLS results separates a problem specific to the service host from one
        // affecting all TLS on the device.
        if (internetOk && googleTlsOk && !bncsTlsOk) {
            problems.add("Google TLS works but BNCS TLS fails — firewall, proxy, or network equipment may be interfering with this specific host.");
            if (!bncsTlsError.isEmpty()) {
                problems.add("Technical detail: " + bncsTlsError);
            }
            recommendations.add("If on a managed network, admin needs to whitelist cloud.vendor.example:443.");
            recommendations.add("Test on a different network to isolate.");
        }
        if (!googleTlsOk && !bncsTlsOk && internetOk) {
            problems.add("All TLS connections failing — device-wide issue. Bad clock, network appliance MITM, or broken system CA store.");
            recommendations.add("Check date/time. Restart device. Managed network: contact admin.");
        }
        // tcpOk is false both when the connect failed and when the timing check never got that
        // far, for example after a DNS failure.
        if (!tcpOk && internetOk) {
            problems.add("TCP connection to BNCS blocked — port 443 unreachable from this network.");
            recommendations.add("Try a different network or mobile hotspot.");
        }
        // The rule needs a non-empty tokenError, so a token task that timed out in collectResult,
        // and so set nothing, adds no entry here.
        if (!tokenOk && tokenError.length() > 0 && internetOk) {
            problems.add("Device token request failed — confirms connectivity issue.");
        }
        // The host is called slow only when both handshake times are known and it took more than
        // eight times as long. Example: Google 50 ms and host 450 ms gives 450 > 400, reported as
        // "9x" by integer division.
        if (tokenOk && bncsTlsOk && bncsHandshakeMs > 0 && googleHandshakeMs > 0 && bncsHandshakeMs > googleHandshakeMs * 8) {
            problems.add("BNCS slow: " + bncsHandshakeMs + " ms vs Google " + googleHandshakeMs + " ms ("
                    + (bncsHandshakeMs / Math.max(googleHandshakeMs, 1)) + "x). May cause intermittent timeouts.");
            recommendations.add("Move closer to WiFi router or try a stronger connection.");
        }
        if (tetheredNetwork) {
            problems.add("Connected via hotspot/tether — may be slower and less stable.");
        }
        if (ipv6Seen) {
            problems.add("IPv6 in use for BNCS — broken IPv6 routing can cause failures even when IPv4 sites work.");
        }
        // "All tests passed" is printed only when no rule added a problem; the recommendations
        // block is then omitted because every recommendation comes with a problem.
        if (problems.isEmpty()) {
            s.append("All tests passed. Service reachable from this network.\n\n");
        } else {
            for (int i = 0; i < problems.size(); i++) {
                s.append("* ").append(problems.get(i)).append("\n\n");
            }
        }
        if (!recommendations.isEmpty()) {
            s.append("=== RECOMMENDATIONS ===\n\n");
            for (int i2 = 0; i2 < recommendations.size(); i2++) {
                s.append(i2 + 1).append(". ").append(recommendations.get(i2)).append("\n\n");
            }
        }
        s.append("=== CONNECTION DETAILS ===\n\n");
        if (!publicIp.isEmpty()) {
            s.append("  Public IP: ").append(publicIp).append("\n");
        }
        if (!resolvedIp.isEmpty()) {
            s.append("  BNCS resolved IP: ").append(resolvedIp);
            if (!alternateResolvedIp.isEmpty() && !resolvedIp.equals(alternateResolvedIp)) {
                s.append(" (Google DNS: ").append(alternateResolvedIp).append(")");
            }
            s.append("\n");
        }
        // Both timings must be above zero, so a measurement that rounds to 0 ms hides both lines.
        if (tcpOk && tcpConnectMs > 0 && tlsHandshakeMs > 0) {
            s.append("  BNCS TCP connect: ").append(tcpConnectMs).append(" ms\n");
            s.append("  BNCS TLS handshake: ").append(tlsHandshakeMs).append(" ms\n");
        }
        // lbTotalMs was divided by 3 if all three LB hits completed. Otherwise it was divided by
        // the number of hits that were timed.
        if (lbTotalMs > 0) {
            // The range uses the minimum and maximum of the hits that were timed.
            s.append("  BNCS avg response: ").append(lbTotalMs).append(" ms");
            s.append(" (range ").append(minLbResponseMs).append("–").append(maxLbResponseMs).append(" ms)\n");
        }
        if (bncsTlsOk) {
            s.append("  BNCS protocol: ").append(bncsProtocol).append("\n");
        }
        if (googleTlsOk) {
            s.append("  Google protocol: ").append(googleProtocol).append(" (").append(googleHandshakeMs).append(" ms)\n");
        }
        if (ipv6Seen) {
            s.append("  IPv6: yes\n");
        }
        if (tetheredNetwork) {
            s.append("  Network type: hotspot/tethered\n");
        }
        s.append("\n");
        return s.toString();
    }

    // SNTP client request; the transmit timestamp counts seconds since 1900.
    private static long ntpTimeMillis(String ntpHost) {
        // Sends one SNTP client request over UDP port 123 with a 5-second receive timeout, and
        // returns the server's transmit time as Unix milliseconds, or -1 on failure.
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(5000);
            InetAddress addr = InetAddress.getByName(ntpHost);
            byte[] buf = new byte[48];
            // Only the first header byte is set to mark a client request; the other 47 bytes stay
            // zero.
            buf[0] = 0x1b;
            DatagramPacket req = new DatagramPacket(buf, buf.length, addr, 123);
            socket.send(req);
            // The response is received into the same 48-byte buffer, overwriting the request.
            DatagramPacket resp = new DatagramPacket(buf, buf.length);
            socket.receive(resp);
            long seconds = 0;
            long fraction = 0;
            // Bytes 40 to 43 hold the transmit timestamp's whole seconds, big-endian, and bytes 44
            // to 47 its fraction in units of 1/2^32 second.
            for (int i = 40; i <= 43; i++) {
                seconds = (seconds << 8) | (buf[i] & 0xff);
            }
            for (int i2 = 44; i2 <= 47; i2++) {
                fraction = (fraction << 8) | (buf[i2] & 0xff);
            }
            // Subtracting 2208988800 seconds moves the count from the 1900 epoch to the 1970
            // epoch. The fraction scales to milliseconds, so 2147483648 (half of 2^32) adds 500
            // ms. fraction * 1000 stays far below the long range.
            long ms = ((seconds - 2208988800L) * 1000) + ((fraction * 1000) / 4294967296L);
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
            return ms;
        } catch (Exception e2) {
            if (socket != null) {
                socket.close();
            }
            return -1;
        } catch (Throwable th) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e3) {
                }
            }
            throw th;
        }
    }
}
