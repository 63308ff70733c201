/*
 * Stand-in for the app's server, DistributorIndex.php, which can't be had here.
 * It answers POST /DistributorIndex.php on 127.0.0.1 for the six actions the app sends, keeps its state in memory,
 * stands in for the activation e-mail (an outbox, also printed to its log) and for the sales office, which fills
 * each provisional order at once. The retailers who can buy codes are read from stubs/retailers.csv (name,email).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistributorIndex {
    static final String SALES_REP_NAME = "Sales Office";
    static final String SALES_REP_EMAIL = "sales@appcodes.example";

    /** Mails sent, oldest first: {recipient, activation code}. */
    public final List<String[]> outbox = Collections.synchronizedList(new ArrayList<String[]>());

    private final Map<String, Distributor> distributors = new HashMap<>();
    private final Map<String, String> retailers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastPurchaseID = 0, lastRetailerPurchaseID = 0;

    private static class Distributor {
        int id;
        String password, activationCode;
        int codesLeft;
        final List<JSONObject> arrivedPurchases = new ArrayList<>();
    }

    public static DistributorIndex start(int port) throws IOException {
        DistributorIndex index = new DistributorIndex();
        for (String line : Files.readAllLines(Paths.get("stubs", "retailers.csv"))) {
            String[] retailer = line.split(",");
            if (retailer.length == 2) index.retailers.put(retailer[1].trim(), retailer[0].trim());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/DistributorIndex.php", index::handle);
        server.start();
        return index;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Stand-in server: http://127.0.0.1:" + port + "/DistributorIndex.php");
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new IllegalArgumentException("POST only");
            // The app doubles each ' before sending
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("''", "'");
            JSONObject request = new JSONObject(body);
            answer = answer(request.getString("Action"), request.getJSONObject("Data"));
        } catch (Exception e) {
            answer = failure("Bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized JSONObject answer(String action, JSONObject data) throws Exception {
        if (action.equals("RegisterDistributor")) return register(data);
        Distributor distributor = distributors.get(data.getString("userName"));
        if (distributor == null || !distributor.password.equals(data.getString("userPassword"))
                || (!action.equals("SendActivationCode") && data.getInt("userID") != distributor.id))
            return failure("Unknown user or wrong password");
        switch (action) {
            case "SendActivationCode":
                mailActivationCode(data.getString("userName"), distributor);
                return success("A new activation code was sent to " + data.getString("userName"));
            case "VerifyActivationCode":
                if (!md5(distributor.activationCode).equals(data.getString("ActivationCode")))
                    return failure("Wrong activation code");
                return success("Account activated");
            case "ProvisionalOrder":
                return order(distributor, Integer.parseInt(data.getString("NumCodes").trim()));
            case "NewPurchase":
                return newPurchase(distributor);
            case "TransferCodes":
                return transfer(distributor, data.getInt("NumCodes"), data.getString("ReceiverEmail"));
            default:
                return failure("Unknown action " + action);
        }
    }

    private JSONObject register(JSONObject data) throws Exception {
        String userName = data.getString("userName");
        if (distributors.containsKey(userName)) return failure("The e-mail " + userName + " is already registered");
        Distributor distributor = new Distributor();
        distributor.id = distributors.size() + 1;
        distributor.password = data.getString("userPassword");
        distributors.put(userName, distributor);
        mailActivationCode(userName, distributor);
        return success("Registered. The activation code was sent to " + userName).put("NewDistributerID", distributor.id);
    }

    private void mailActivationCode(String email, Distributor distributor) {
        distributor.activationCode = String.format("%06d", random.nextInt(1000000));
        outbox.add(new String[]{email, distributor.activationCode});
        System.out.println("Mail to " + email + ": your activation code is " + distributor.activationCode);
    }

    private JSONObject order(Distributor distributor, int numCodes) throws Exception {
        if (numCodes <= 0) return failure("Order at least one code");
        // The sales office fills the order at once; the next NewPurchase hands it over
        distributor.arrivedPurchases.add(new JSONObject().put("purchase_id", ++lastPurchaseID)
                .put("name", SALES_REP_NAME).put("email", SALES_REP_EMAIL)
                .put("purchasedOn", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("noOfCodes", numCodes));
        return success("Your order for " + numCodes + " codes was placed");
    }

    private JSONObject newPurchase(Distributor distributor) throws Exception {
        JSONArray purchases = new JSONArray();
        for (JSONObject purchase : distributor.arrivedPurchases) {
            distributor.codesLeft += purchase.getInt("noOfCodes");
            purchases.put(purchase);
        }
        distributor.arrivedPurchases.clear();
        JSONObject newPurchase = new JSONObject().put("NewPurchaseStatus", purchases.length() > 0 ? 1 : 0)
                .put("PurchaseData", purchases);
        return success(purchases.length() + " new purchases").put("CodesLeft", distributor.codesLeft)
                .put("NewPurchase", newPurchase);
    }

    private JSONObject transfer(Distributor distributor, int numCodes, String receiverEmail) throws Exception {
        String receiverName = retailers.get(receiverEmail);
        if (receiverName == null) return failure("No retailer is registered with " + receiverEmail);
        if (numCodes <= 0 || numCodes > distributor.codesLeft)
            return failure("You have " + distributor.codesLeft + " codes left");
        distributor.codesLeft -= numCodes;
        return success(numCodes + " codes transferred to " + receiverName).put("CodesLeft", distributor.codesLeft)
                .put("ReceiverName", receiverName).put("RetailerPurchaseID", ++lastRetailerPurchaseID);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static JSONObject success(String message) {
        return new JSONObject(Map.of("success", 1, "message", message));
    }

    private static JSONObject failure(String message) {
        return new JSONObject(Map.of("success", 0, "message", message));
    }
}
