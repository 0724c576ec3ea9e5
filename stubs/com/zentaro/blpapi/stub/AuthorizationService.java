/*
 * Part of the stand-in for the market-data server, for tests on this machine only: the real
 * server cannot be had here. Who it knows and what each is granted is held as data in
 * data/users.txt next to this class.
 */
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.impl.BerInput;
import com.zentaro.blpapi.impl.BinaryElement;
import com.zentaro.blpapi.impl.ElementFactory;
import com.zentaro.blpapi.impl.ElementImpl;
import com.zentaro.blpapi.impl.EncodingType;
import com.zentaro.blpapi.impl.ProtocolMessage;
import com.zentaro.blpapi.impl.Resettable;
import com.zentaro.blpapi.impl.SchemaDefinitions;
import com.zentaro.blpapi.impl.SchemaEncodeHelper;
import com.zentaro.blpapi.impl.ServiceDefinitionSchemas;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Token generation, authorization and the permission exchange, for the users and applications of
 * data/users.txt:
 * <ul>
 * <li>a token request (REQUEST, service code 113) naming a known user (logon or directory value)
 * and/or a known application gets a new random token, remembered with who asked; any other gets
 * an error;</li>
 * <li>an AUTHORIZATION_REQUEST (1227) with a token this stand-in issued gets a partial answer
 * (1058) carrying the identity's user id record (option 13: ids, seat type and names) and
 * AuthorizationSuccess; any other token gets AUTHORIZATION_RESPONSE (1228) with
 * AuthorizationFailure and the reason;</li>
 * <li>the permission request that follows (REQUEST, service code 14871) gets the services and
 * entitlement ids the data grants the user it names (else the application), when it carries the
 * user id record sent to that identity; otherwise nothing is granted.</li>
 * </ul>
 */
public class AuthorizationService implements MessageHandler {
    static final int TOKEN_SERVICE = 113;
    static final int AUTHORIZATION_REQUEST = 1227;
    static final int AUTHORIZATION_RESPONSE = 1228;
    /** The partial answer to an authorization request: authorized, permissions to follow. */
    static final int DOWNSTREAM_SESSION_MSG = 1058;
    /** The option holding the user id record. */
    static final int USER_ID_OPTION = 13;

    /** Error codes of a refused token request. */
    static final int UNKNOWN_USER = 10;
    static final int UNKNOWN_APPLICATION = 11;
    static final int NO_PRINCIPAL = 12;
    /** Error codes of a refused authorization. */
    static final int NO_TOKEN = 101;
    static final int UNKNOWN_TOKEN = 102;

    /** A user or an application of the data file. */
    static final class Principal {
        final String name;
        final int id;
        /** 0 BPS, 1 NONBPS. */
        final int seat;
        /** Service name to the entitlement ids granted on it. */
        final Map<String, List<Integer>> grants = new LinkedHashMap<String, List<Integer>>();

        Principal(String name, int id, int seat) {
            this.name = name;
            this.id = id;
            this.seat = seat;
        }
    }

    /** Who asked for a token: a user, an application or both. */
    static final class TokenHolder {
        final Principal user;
        final Principal application;

        TokenHolder(Principal user, Principal application) {
            this.user = user;
            this.application = application;
        }
    }

    private final ServiceCatalog catalog;
    private final Map<String, Principal> users = new HashMap<String, Principal>();
    private final Map<String, Principal> applications = new HashMap<String, Principal>();
    private final Map<String, TokenHolder> tokens = new ConcurrentHashMap<String, TokenHolder>();
    /** The user id records sent to authorized identities, to whom they belong. */
    private final Map<ByteBuffer, TokenHolder> authorized =
            new ConcurrentHashMap<ByteBuffer, TokenHolder>();
    private final SecureRandom random = new SecureRandom();

    public AuthorizationService(ServiceCatalog catalog) throws IOException {
        this.catalog = catalog;
        load("data/users.txt");
    }

    public void handle(StandInConnection connection, ProtocolMessage message, byte[] payload)
            throws IOException {
        if (message.getHeaderFlags() == AUTHORIZATION_REQUEST) {
            authorize(connection, message, payload);
        } else if (message.getLength() == TOKEN_SERVICE) {
            generateToken(connection, message, payload);
        } else {
            permissions(connection, message, payload);
        }
    }

    private void generateToken(StandInConnection connection, ProtocolMessage message,
            byte[] payload) throws IOException {
        SchemaDefinitions types = types("token");
        Element request = BerCodec.decode(types, "TokenRequest", payload)
                .getElement("generateTokenRequest");
        ElementImpl response = BerCodec.create(types, "TokenResponse");
        Element answer = response.setChoice("generateTokenResponse");

        Principal user = null;
        Principal application = null;
        String refusal = null;
        int code = 0;
        if (request.hasElement("userInfo")) {
            Element userInfo = request.getElement("userInfo").getChoice();
            String name = userInfo.name().toString().equals("logonInfo")
                    ? userInfo.getElementAsString("userName")
                    : userInfo.getElementAsString("userId");
            user = users.get(name);
            if (user == null) {
                code = UNKNOWN_USER;
                refusal = "Unknown user " + name;
            }
        }
        if (refusal == null && request.hasElement("appInfo")) {
            Element appInfo = request.getElement("appInfo").getChoice();
            String name = appInfo.name().toString().equals("appNameAndKey")
                    ? appInfo.getElementAsString("appName") : null;
            application = name == null ? null : applications.get(name);
            if (application == null) {
                code = UNKNOWN_APPLICATION;
                refusal = "Unknown application " + name;
            }
        }
        if (refusal == null && user == null && application == null) {
            code = NO_PRINCIPAL;
            refusal = "Neither a user nor an application";
        }

        if (refusal != null) {
            Element error = answer.setChoice("errorInfo");
            error.setElement("code", code);
            error.setElement("source", "AuthorizationService");
            error.setElement("category", "NO_AUTH");
            error.setElement("message", refusal);
        } else {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) {
                token.append(String.format("%02x", b & 0xff));
            }
            tokens.put(token.toString(), new TokenHolder(user, application));
            answer.setChoice("token").setValue(token.toString());
        }
        connection.reply(message, StandInConnection.RESPONSE, (Resettable) response, false);
    }

    private void authorize(StandInConnection connection, ProtocolMessage message, byte[] payload)
            throws IOException {
        SchemaDefinitions types = types("apiauth");
        ElementImpl request = BerCodec.decode(types, "AuthorizationRequest", payload);
        ElementImpl response = BerCodec.create(types, "AuthorizationResponse");
        String token = request.hasElement("token") ? request.getElementAsString("token") : null;
        TokenHolder holder = token == null ? null : tokens.get(token);
        if (holder == null) {
            Element reason = response.setChoice("AuthorizationFailure").getElement("reason");
            reason.setElement("code", token == null ? NO_TOKEN : UNKNOWN_TOKEN);
            reason.setElement("message", token == null ? "No token"
                    : "Token not issued by this server");
            connection.reply(message, AUTHORIZATION_RESPONSE, (Resettable) response, false);
            return;
        }
        response.setChoice("AuthorizationSuccess");

        ProtocolMessage header = new ProtocolMessage(DOWNSTREAM_SESSION_MSG, message.getLength());
        header.setEncodedValue(message.getEncodedValue());
        header.setType(EncodingType.BER);
        byte[] record = userIdRecord(holder);
        authorized.put(ByteBuffer.wrap(record), holder);
        header.addField(new BinaryElement(USER_ID_OPTION, record, record.length / 4));
        connection.send(header, BerCodec.encode((Resettable) response));
    }

    private void permissions(StandInConnection connection, ProtocolMessage message,
            byte[] payload) throws IOException {
        SchemaDefinitions types = types("permission");
        Element request = BerCodec.decode(types, "PermissionRequest", payload)
                .getElement("PermissionRequest");
        Principal principal = null;
        if (request.hasElement("UserName")) {
            principal = users.get(request.getElementAsString("UserName"));
        } else if (request.hasElement("AppName")) {
            principal = applications.get(request.getElementAsString("AppName"));
        }
        // Granted only to a request carrying the user id record of an identity authorized here
        // for the one it names.
        BinaryElement record = message.findByType(USER_ID_OPTION);
        TokenHolder holder = record == null ? null
                : authorized.get(ByteBuffer.wrap(record.getPayload()));
        if (holder == null || (principal != holder.user && principal != holder.application)) {
            principal = null;
        }

        ElementImpl response = BerCodec.create(types, "PermissionAnswer");
        Element entry = ((ElementImpl) response.setChoice("PermissionResponse")
                .getElement("Permissions")).appendElement();
        if (principal != null) {
            for (Map.Entry<String, List<Integer>> grant : principal.grants.entrySet()) {
                entry.getElement("ConsumeServices").appendValue(serviceId(grant.getKey()));
                for (int eid : grant.getValue()) {
                    entry.getElement("ConsumeEids").appendValue(eid);
                }
            }
        }
        connection.reply(message, StandInConnection.RESPONSE, (Resettable) response, false);
    }

    /**
     * The text form of the user id record: a length word, a zero word, then
     * "U=id,A=id,P=seat,NU=name,NA=name" (the parts of whoever holds the token), zero-padded to
     * a word.
     */
    private static byte[] userIdRecord(TokenHolder holder) {
        StringBuilder text = new StringBuilder();
        if (holder.user != null) {
            text.append("U=").append(holder.user.id).append(',');
        }
        if (holder.application != null) {
            text.append("A=").append(holder.application.id).append(',');
        }
        text.append("P=").append((holder.user != null ? holder.user : holder.application).seat);
        if (holder.user != null) {
            text.append(",NU=").append(holder.user.name);
        }
        if (holder.application != null) {
            text.append(",NA=").append(holder.application.name);
        }
        byte[] ascii = text.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(8 + (ascii.length + 3) / 4 * 4);
        record.putInt(ascii.length);
        record.putInt(0);
        record.put(ascii);
        return record.array();
    }

    /** The id a service is known by, from the service definition the stand-in serves. */
    private int serviceId(String serviceName) {
        ServiceCatalog.Definition definition = catalog.findService(serviceName);
        if (definition == null) {
            throw new IllegalStateException("data/users.txt grants an unknown service "
                    + serviceName);
        }
        // read back from the bytes the client downloads
        ElementImpl root = ElementFactory.createElement(
                ServiceDefinitionSchemas.getServiceDefinitionType(), true);
        try {
            SchemaEncodeHelper.encode(new BerInput(ByteBuffer.wrap(definition.getBytes())),
                    (Resettable) root);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Element services = root.getElement("service");
        for (int i = 0; i < services.numValues(); i++) {
            Element service = services.getValueAsElement(i);
            if (service.getElementAsString("name").equalsIgnoreCase(serviceName)) {
                return (int) service.getElementAsInt64("defaultServiceId");
            }
        }
        throw new IllegalStateException("No service " + serviceName);
    }

    private SchemaDefinitions types(String definitionName) {
        return catalog.findDefinition(definitionName, "1.0.0.0").getTypes();
    }

    private void load(String resource) throws IOException {
        InputStream in = AuthorizationService.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("No resource " + resource);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            int number = 0;
            for (String line; (line = reader.readLine()) != null;) {
                number++;
                String text = line.trim();
                if (text.length() == 0 || text.startsWith("#")) {
                    continue;
                }
                String[] words = text.split("\\s+");
                if (words.length < 4 || !(words[0].equals("user")
                        || words[0].equals("application"))) {
                    throw new IOException(resource + ":" + number + ": " + line);
                }
                Principal principal = new Principal(words[1], Integer.parseInt(words[2]),
                        words[3].equals("NONBPS") ? 1 : 0);
                for (int i = 4; i < words.length; i++) {
                    int eq = words[i].indexOf('=');
                    List<Integer> eids = new ArrayList<Integer>();
                    for (String eid : words[i].substring(eq + 1).split(",")) {
                        if (eid.length() > 0) {
                            eids.add(Integer.parseInt(eid));
                        }
                    }
                    principal.grants.put(words[i].substring(0, eq), eids);
                }
                (words[0].equals("user") ? users : applications).put(principal.name, principal);
            }
        } finally {
            reader.close();
        }
    }
}
