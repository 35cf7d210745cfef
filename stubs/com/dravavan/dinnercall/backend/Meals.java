/*
 * Stand-in for DinnerCall's REST backend (see BackendServer): the meals part, with the companies,
 * their stores and meals (seeded, with pictures it hosts itself), the users' favourite stores,
 * orders and their payment, and the capability token of the calling service.
 */
package com.dravavan.dinnercall.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * The meals of the backend and the requests about them: dinners near a zip code or a point,
 * favourite stores, the cart's payment, the orders to pick up, and the calling token.
 */
public class Meals {

    /** A company, with its logo and stores. */
    static class Company {
        final String id;
        final String name;
        final String picture;
        final List<Store> stores = new ArrayList<Store>();

        Company(String id, String name, String picture) {
            this.id = id;
            this.name = name;
            this.picture = picture;
        }
    }

    /** A store of a company: where it is, when meals are picked up, how it is called. */
    static class Store {
        String id;
        Company company;
        String address;
        String city;
        String zipCode;
        double lat;
        double lng;
        String pickupStart;
        String pickupEnd;
        String phone;
        String extension;
        final List<Meal> meals = new ArrayList<Meal>();
    }

    /** A meal a store offers on a day, ready to eat or ready to cook. */
    static class Meal {
        String id;
        Store store;
        boolean toCook;
        String title;
        Date date;
        int cutoffTime;
        int priceCents;
        int calories;
        int customerRate;
        int minFeed;
        int maxFeed;
        int stockLeft;
        int cookingTime;
        String recipe;
        final List<String> pictures = new ArrayList<String>();
        final List<String> allergens = new ArrayList<String>();
        final List<String[]> items = new ArrayList<String[]>();
    }

    /** Meals of one kind in an order, and how many of them. */
    static class Line {
        final Meal meal;
        final int serving;

        Line(Meal meal, int serving) {
            this.meal = meal;
            this.serving = serving;
        }
    }

    /** A suborder: what one store hands over at one pickup time. */
    static class Pickup {
        String id;
        String number;
        Store store;
        Date time;
        int pickupTime;
        String status = "new";
        final List<Line> lines = new ArrayList<Line>();

        int totalCents() {
            int total = 0;
            for (Line line : lines) {
                total += line.meal.priceCents * line.serving;
            }
            return total;
        }
    }

    /** An order as the cart submitted it; it keeps its pickups until it is paid. */
    static class Order {
        String id;
        Accounts.Account account;
        boolean addStoreToFavourite;
        boolean paid;
        final List<Pickup> pickups = new ArrayList<Pickup>();
    }

    /** A request the server turns down, with the reply code and text the app shows. */
    static class Refusal extends Exception {
        final List<String> insufficientStock = new ArrayList<String>();

        Refusal(String message) {
            super(message);
        }
    }

    /** Reply code of a paid order. */
    static final int PAID = 30;
    /** Reply code of an order kept unpaid, to be paid again through pay_cart. */
    static final int NOT_PAID = 50;
    /** Reply code of a cart the server does not take. */
    static final int REFUSED = 40;

    /** Where the served zip codes are. */
    private static final Map<String, double[]> ZIP_CODES = new HashMap<String, double[]>();

    static {
        ZIP_CODES.put("10001", new double[]{40.7506, -73.9972});
        ZIP_CODES.put("10002", new double[]{40.7157, -73.9863});
        ZIP_CODES.put("10003", new double[]{40.7318, -73.9891});
    }

    private static final double EARTH_RADIUS_MILES = 3958.8;

    private final BackendServer server;
    private final String baseURL;
    private final byte[] tokenSecret = new byte[32];
    final List<Company> companies = new ArrayList<Company>();
    private final Map<String, Meal> meals = new LinkedHashMap<String, Meal>();
    private final Map<String, Order> orders = new HashMap<String, Order>();
    private final Map<Accounts.Account, List<Pickup>> pickups = new HashMap<Accounts.Account, List<Pickup>>();
    final Map<Accounts.Account, Set<Company>> favourites = new HashMap<Accounts.Account, Set<Company>>();
    private int nextOrder = 1;
    private int nextNumber = 1001;

    /**
     * @param baseURL the app's base URL; the pictures are served under it, and the images of the
     *                order e-mail under its site root
     */
    Meals(BackendServer server, final Accounts accounts, String baseURL) throws IOException {
        this.server = server;
        this.baseURL = baseURL;
        new SecureRandom().nextBytes(tokenSecret);
        seed();
        String site = URI.create(baseURL).resolve("/").getPath();
        server.route("GET", site + "img/dc-logo.png", picture(0xC5350C));
        server.route("GET", site + "uploads/assets/ticket_header_img.png", picture(0xE8E8E8));

        server.route("GET", "dinners", request -> {
            if (accounts.authorize(request) == null) {
                return Accounts.unauthorized();
            }
            double[] center = request.params.containsKey("lat")
                    ? new double[]{Double.parseDouble(request.params.get("lat")), Double.parseDouble(request.params.get("long"))}
                    : ZIP_CODES.get(request.params.get("zip"));
            return dinners(storesNear(center, Double.parseDouble(request.params.get("radius")), null));
        });
        server.route("GET", "favorite_stores_dinners", request -> {
            Accounts.Account account = accounts.authorize(request);
            if (account == null) {
                return Accounts.unauthorized();
            }
            return dinners(storesNear(ZIP_CODES.get(request.params.get("zip")), account.radius, request.params.get("companyId")));
        });
        server.route("GET", "user_favorite_stores", request -> {
            Accounts.Account account = accounts.authorize(request);
            if (account == null) {
                return Accounts.unauthorized();
            }
            return favouriteStores(account);
        });
        server.route("POST", "submit_pay_cart", request -> {
            Accounts.Account account = accounts.authorize(request);
            if (account == null) {
                return Accounts.unauthorized();
            }
            Order order;
            try {
                order = submit(account, request.params.get("data"), "yes".equals(request.params.get("add_store_to_favourite")));
            } catch (Refusal refusal) {
                return refused(refusal, null);
            }
            return pay(order, request.params.get("payment_methods"));
        });
        server.route("POST", "pay_cart", request -> {
            Accounts.Account account = accounts.authorize(request);
            if (account == null) {
                return Accounts.unauthorized();
            }
            Order order = orders.get(request.params.get("orderId"));
            if (order == null || order.account != account || order.paid) {
                return refused(new Refusal("This order can't be paid any more."), null);
            }
            return pay(order, request.params.get("payment_methods"));
        });
        server.route("GET", "new_orders", request -> ordersList(accounts.authorize(request), "new"));
        server.route("GET", "picked_orders", request -> ordersList(accounts.authorize(request), "picked"));
        server.route("GET", "capability_token", request -> {
            Accounts.Account account = accounts.authorize(request);
            if (account == null) {
                return Accounts.unauthorized();
            }
            return BackendServer.Reply.json(200, Accounts.GSON.toJson(Collections.singletonMap("token", capabilityToken(account))));
        });
    }

    /**
     * Seeds three companies with four stores, one of them far from the served zip codes, and meals
     * of both kinds for today and tomorrow.
     */
    private void seed() throws IOException {
        Company greenGrocer = company("1", "Green Grocer", 0x2E7D32);
        Company freshMarket = company("2", "Fresh Market", 0xEF6C00);
        Company valleyKitchen = company("3", "Valley Kitchen", 0x1565C0);
        Store chelsea = store(greenGrocer, "11", "350 8th Ave", "New York", "10001", 40.7470, -73.9970, "1700", "1900", "2125550101", "12");
        Store essex = store(greenGrocer, "12", "88 Essex St", "New York", "10002", 40.7188, -73.9885, "1630", "1830", "2125550102", "");
        Store union = store(freshMarket, "21", "120 E 14th St", "New York", "10003", 40.7335, -73.9890, "1700", "2000", "2125550201", "7");
        Store poughkeepsie = store(valleyKitchen, "31", "15 Main St", "Poughkeepsie", "12601", 41.7004, -73.9210, "1600", "1800", "8455550301", "");

        meal(chelsea, "101", false, "Roast chicken dinner", 0, 15, 965, 650, 4, 2, 4, 5, 0xD4A017, 0xC68E17)
                .items.addAll(Arrays.asList(new String[]{"Roast chicken", "2 lbs"}, new String[]{"Mashed potatoes", "1 lb"}));
        Meal salmon = meal(chelsea, "102", true, "Salmon with asparagus", 1, 14, 1850, 520, 5, 2, 3, 4, 0xFA8072, 0x6B8E23);
        salmon.items.addAll(Arrays.asList(new String[]{"Salmon fillets", "1.5 lbs"}, new String[]{"Asparagus", "1 bunch"}));
        salmon.allergens.add("fish");
        salmon.cookingTime = 25;
        salmon.recipe = "Heat the oven to 400F. Roast the salmon and the asparagus on one tray for 20 minutes.";
        meal(essex, "103", false, "Vegetable lasagna", 1, 16, 1400, 780, 4, 4, 6, 3, 0xB22222)
                .items.add(new String[]{"Lasagna", "3 lbs"});
        meal(union, "104", false, "Chicken curry", 0, 15, 1225, 700, 4, 2, 4, 6, 0xDAA520)
                .items.addAll(Arrays.asList(new String[]{"Chicken curry", "2 lbs"}, new String[]{"Basmati rice", "1 lb"}));
        Meal stirFry = meal(union, "105", true, "Beef stir fry", 0, 15, 1675, 610, 5, 3, 4, 2, 0x8B4513);
        stirFry.items.addAll(Arrays.asList(new String[]{"Beef strips", "1 lb"}, new String[]{"Vegetables", "1 lb"}));
        stirFry.cookingTime = 15;
        stirFry.recipe = "Stir fry the beef in a hot wok for 5 minutes, add the vegetables and the sauce and cook 5 more.";
        meal(poughkeepsie, "106", false, "Pot roast", 0, 14, 1500, 820, 5, 3, 5, 5, 0x800000)
                .items.add(new String[]{"Pot roast", "3 lbs"});
        Meal pork = meal(poughkeepsie, "107", true, "Pork chops with apples", 1, 14, 1320, 690, 4, 2, 4, 4, 0xCD853F);
        pork.items.addAll(Arrays.asList(new String[]{"Pork chops", "4"}, new String[]{"Apples", "2"}));
        pork.cookingTime = 30;
        pork.recipe = "Brown the chops 4 minutes a side, add the sliced apples and bake 20 minutes at 375F.";
    }

    private Company company(String id, String name, int colour) throws IOException {
        Company company = new Company(id, name, hostPicture("company-" + id, colour));
        companies.add(company);
        return company;
    }

    private Store store(Company company, String id, String address, String city, String zipCode, double lat,
                        double lng, String pickupStart, String pickupEnd, String phone, String extension) {
        Store store = new Store();
        store.id = id;
        store.company = company;
        store.address = address;
        store.city = city;
        store.zipCode = zipCode;
        store.lat = lat;
        store.lng = lng;
        store.pickupStart = pickupStart;
        store.pickupEnd = pickupEnd;
        store.phone = phone;
        store.extension = extension;
        company.stores.add(store);
        return store;
    }

    /**
     * @param day    0 for today, 1 for tomorrow
     * @param colours one picture of each colour
     */
    private Meal meal(Store store, String id, boolean toCook, String title, int day, int cutoffTime, int priceCents,
                      int calories, int customerRate, int minFeed, int maxFeed, int stockLeft, int... colours)
            throws IOException {
        Meal meal = new Meal();
        meal.id = id;
        meal.store = store;
        meal.toCook = toCook;
        meal.title = title;
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        date.add(Calendar.DAY_OF_MONTH, day);
        meal.date = date.getTime();
        meal.cutoffTime = cutoffTime;
        meal.priceCents = priceCents;
        meal.calories = calories;
        meal.customerRate = customerRate;
        meal.minFeed = minFeed;
        meal.maxFeed = maxFeed;
        meal.stockLeft = stockLeft;
        for (int i = 0; i < colours.length; i++) {
            meal.pictures.add(hostPicture("meal-" + id + "-" + (i + 1), colours[i]));
        }
        store.meals.add(meal);
        meals.put(id, meal);
        return meal;
    }

    /**
     * Serves a small picture of one colour under pictures/.
     *
     * @return its URL
     */
    private String hostPicture(String name, int colour) throws IOException {
        String path = "pictures/" + name + ".png";
        server.route("GET", path, picture(colour));
        return baseURL + path;
    }

    private static BackendServer.Route picture(int colour) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final byte[] bytes = png.toByteArray();
        return request -> new BackendServer.Reply(200, "image/png", bytes);
    }

    /**
     * @param center    where to look from, or null for nowhere
     * @param radius    in miles
     * @param companyId only this company's stores, or null for all
     */
    private synchronized List<Store> storesNear(double[] center, double radius, String companyId) {
        List<Store> found = new ArrayList<Store>();
        if (center == null) {
            return found;
        }
        for (Company company : companies) {
            for (Store store : company.stores) {
                if ((companyId == null || companyId.equals(company.id)) && miles(center, store) <= radius) {
                    found.add(store);
                }
            }
        }
        return found;
    }

    private static double miles(double[] from, Store store) {
        double lat1 = Math.toRadians(from[0]);
        double lat2 = Math.toRadians(store.lat);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(store.lng - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    /** The dinners reply: the stores found, under their companies. */
    private synchronized BackendServer.Reply dinners(List<Store> stores) {
        List<Object> companiesJson = new ArrayList<Object>();
        for (Company company : companies) {
            List<Object> storesJson = new ArrayList<Object>();
            for (Store store : stores) {
                if (store.company == company) {
                    storesJson.add(storeJson(store));
                }
            }
            if (!storesJson.isEmpty()) {
                Map<String, Object> companyJson = new LinkedHashMap<String, Object>();
                companyJson.put("id", company.id);
                companyJson.put("picture", company.picture);
                companyJson.put("stores", storesJson);
                companiesJson.add(companyJson);
            }
        }
        return BackendServer.Reply.json(200, Accounts.GSON.toJson(
                Collections.singletonMap("dinners", Collections.singletonMap("companies", companiesJson))));
    }

    private static Map<String, Object> storeJson(Store store) {
        List<Object> readyToEat = new ArrayList<Object>();
        List<Object> readyToCook = new ArrayList<Object>();
        for (Meal meal : store.meals) {
            (meal.toCook ? readyToCook : readyToEat).add(mealJson(meal));
        }
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", store.id);
        json.put("address", store.address);
        json.put("city", store.city);
        json.put("zip_code", store.zipCode);
        json.put("pickup_start_time", store.pickupStart);
        json.put("pickup_end_time", store.pickupEnd);
        json.put("ready_to_eat", readyToEat);
        json.put("ready_to_cook", readyToCook);
        return json;
    }

    private static Map<String, Object> mealJson(Meal meal) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", meal.id);
        json.put("title", meal.title);
        json.put("cutoff_time", meal.cutoffTime);
        json.put("price", meal.priceCents / 100.0);
        json.put("calories", meal.calories);
        json.put("customer_rate", meal.customerRate);
        json.put("min_feed", meal.minFeed);
        json.put("max_feed", meal.maxFeed);
        json.put("stock_left", meal.stockLeft);
        json.put("pictures", meal.pictures);
        json.put("allergens", meal.allergens);
        json.put("items", itemsJson(meal));
        json.put("date", Accounts.formatDate(meal.date));
        if (meal.toCook) {
            json.put("cooking_time", meal.cookingTime);
        }
        return json;
    }

    private static List<Object> itemsJson(Meal meal) {
        List<Object> items = new ArrayList<Object>();
        for (String[] item : meal.items) {
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("name", item[0]);
            json.put("size", item[1]);
            items.add(json);
        }
        return items;
    }

    /** The user's favourite stores, each as its company; the literal [] when there are none. */
    private synchronized BackendServer.Reply favouriteStores(Accounts.Account account) {
        Set<Company> stores = favourites.get(account);
        if (stores == null || stores.isEmpty()) {
            return BackendServer.Reply.json(200, "[]");
        }
        List<Object> storesJson = new ArrayList<Object>();
        for (Company company : stores) {
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("id", company.id);
            json.put("picture", company.picture);
            storesJson.add(json);
        }
        return BackendServer.Reply.json(200, Accounts.GSON.toJson(Collections.singletonMap("stores", storesJson)));
    }

    /**
     * Takes a cart: one pickup per entry of data, each of one store's meals of one day, at a time
     * inside the store's window, with enough of each meal left.
     *
     * @param data the cart, [{"meals":[{"id","serving"}],"pickuptime":1830}]
     * @return the order, kept until it is paid
     */
    synchronized Order submit(Accounts.Account account, String data, boolean addStoreToFavourite) throws Refusal {
        Order order = new Order();
        order.id = String.valueOf(nextOrder++);
        order.account = account;
        order.addStoreToFavourite = addStoreToFavourite;
        for (JsonElement entry : JsonParser.parseString(data).getAsJsonArray()) {
            JsonObject entryJson = entry.getAsJsonObject();
            Pickup pickup = new Pickup();
            for (JsonElement line : entryJson.getAsJsonArray("meals")) {
                Meal meal = meals.get(line.getAsJsonObject().get("id").getAsString());
                int serving = line.getAsJsonObject().get("serving").getAsInt();
                if (meal == null || serving < 1) {
                    throw new Refusal("Some meals of your order are no longer offered.");
                }
                if (pickup.store == null) {
                    pickup.store = meal.store;
                    pickup.time = meal.date;
                } else if (pickup.store != meal.store || !pickup.time.equals(meal.date)) {
                    throw new Refusal("Each pickup takes the meals of one store on one day.");
                }
                pickup.lines.add(new Line(meal, serving));
            }
            if (pickup.store == null) {
                throw new Refusal("Your cart is empty.");
            }
            pickup.pickupTime = entryJson.get("pickuptime").getAsInt();
            if (pickup.pickupTime < Integer.parseInt(pickup.store.pickupStart) || pickup.pickupTime > Integer.parseInt(pickup.store.pickupEnd)) {
                throw new Refusal(String.format(Locale.US, "%s hands meals over from %s to %s.", pickup.store.company.name,
                        hhmm(pickup.store.pickupStart), hhmm(pickup.store.pickupEnd)));
            }
            Calendar time = Calendar.getInstance();
            time.setTime(pickup.time);
            time.set(Calendar.HOUR_OF_DAY, pickup.pickupTime / 100);
            time.set(Calendar.MINUTE, pickup.pickupTime % 100);
            pickup.time = time.getTime();
            order.pickups.add(pickup);
        }
        checkStock(order);
        orders.put(order.id, order);
        return order;
    }

    private static void checkStock(Order order) throws Refusal {
        Refusal refusal = new Refusal("Sorry, there are not enough of some meals left.");
        for (Pickup pickup : order.pickups) {
            for (Line line : pickup.lines) {
                if (line.serving > line.meal.stockLeft) {
                    refusal.insufficientStock.add(line.meal.id);
                }
            }
        }
        if (!refusal.insufficientStock.isEmpty()) {
            throw refusal;
        }
    }

    /**
     * Pays an order: the total is taken from the methods in the order they come, each taking what
     * it can (DinnerBucks "DB", the pre-load balance "AB", or a saved card's id, which pays the
     * rest). When they don't cover the total nothing is taken, and the order is kept for another
     * try.
     *
     * @param methods JSON array of the methods
     */
    synchronized BackendServer.Reply pay(Order order, String methods) {
        Accounts.Account account = order.account;
        try {
            checkStock(order);
        } catch (Refusal refusal) {
            return refused(refusal, order.id);
        }
        int owed = 0;
        for (Pickup pickup : order.pickups) {
            owed += pickup.totalCents();
        }
        int total = owed;
        long reward = Math.round(account.reward * 100);
        long balance = Math.round(account.balance * 100);
        List<Object> paid = new ArrayList<Object>();
        for (JsonElement element : JsonParser.parseString(methods).getAsJsonArray()) {
            String method = element.getAsString();
            long amount;
            if (method.equals("DB")) {
                amount = Math.min(reward, owed);
                reward -= amount;
            } else if (method.equals("AB")) {
                amount = Math.min(balance, owed);
                balance -= amount;
            } else if (findCard(account, method) != null) {
                amount = owed;
                method = "CC";
            } else {
                return refused(new Refusal("This card is not one of your saved cards."), order.id);
            }
            if (amount > 0) {
                Map<String, Object> payment = new LinkedHashMap<String, Object>();
                payment.put("method", method);
                payment.put("amount", amount / 100.0);
                paid.add(payment);
                owed -= amount;
            }
        }
        if (owed > 0) {
            return reply(NOT_PAID, "Your DinnerBucks and balance don't cover this order. Please choose another way to pay.", order.id, null, null);
        }

        account.reward = reward / 100.0;
        account.balance = balance / 100.0;
        order.paid = true;
        List<Object> suborders = new ArrayList<Object>();
        StringBuilder description = new StringBuilder();
        for (Pickup pickup : order.pickups) {
            pickup.id = order.id + "-" + (order.pickups.indexOf(pickup) + 1);
            pickup.number = String.valueOf(nextNumber++);
            for (Line line : pickup.lines) {
                line.meal.stockLeft -= line.serving;
                description.append(description.length() > 0 ? ", " : "").append(line.serving).append(" x ").append(line.meal.title);
            }
            if (order.addStoreToFavourite) {
                favouritesOf(account).add(pickup.store.company);
            }
            pickupsOf(account).add(pickup);
            suborders.add(suborderJson(pickup));
        }
        account.histories.add(new Accounts.History("DinnerCall order", "order", description.toString(), total / 100.0));

        Map<String, Object> orderJson = new LinkedHashMap<String, Object>();
        orderJson.put("balance", total / 100.0);
        orderJson.put("payment_methods", paid);
        orderJson.put("suborders", suborders);
        return reply(PAID, "Your order is paid.", order.id, orderJson, null);
    }

    private static Accounts.Card findCard(Accounts.Account account, String id) {
        for (Accounts.Card card : account.cards) {
            if (card.id.equals(id)) {
                return card;
            }
        }
        return null;
    }

    Set<Company> favouritesOf(Accounts.Account account) {
        Set<Company> set = favourites.get(account);
        if (set == null) {
            set = new LinkedHashSet<Company>();
            favourites.put(account, set);
        }
        return set;
    }

    private List<Pickup> pickupsOf(Accounts.Account account) {
        List<Pickup> list = pickups.get(account);
        if (list == null) {
            list = new ArrayList<Pickup>();
            pickups.put(account, list);
        }
        return list;
    }

    private static BackendServer.Reply refused(Refusal refusal, String orderId) {
        List<Object> stock = new ArrayList<Object>();
        for (String id : refusal.insufficientStock) {
            stock.add(Collections.singletonMap("id", id));
        }
        return reply(REFUSED, refusal.getMessage(), orderId, null, stock);
    }

    private static BackendServer.Reply reply(int code, String text, String orderId, Object order, List<Object> insufficientStock) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("response_code", code);
        json.put("response_text", text);
        json.put("orderId", orderId);
        json.put("order", order);
        json.put("insufficientStock", insufficientStock);
        return BackendServer.Reply.json(200, Accounts.GSON.toJson(json));
    }

    /** A pickup as the confirmation shows it (the app's SubOrderResponse). */
    private Map<String, Object> suborderJson(Pickup pickup) {
        List<Object> mealsJson = new ArrayList<Object>();
        for (Line line : pickup.lines) {
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("title", line.meal.title);
            json.put("price", line.meal.priceCents / 100.0);
            json.put("serving", line.serving);
            json.put("min_feed", line.meal.minFeed);
            json.put("max_feed", line.meal.maxFeed);
            json.put("toCook", line.meal.toCook);
            json.put("items", itemsJson(line.meal));
            mealsJson.add(json);
        }
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("pickupTime", pickup.pickupTime);
        json.put("date_formatted", new SimpleDateFormat("EEEE, MMMM d 'at' h:mm a", Locale.US).format(pickup.time));
        json.put("date", Accounts.formatDate(pickup.time));
        json.put("store_address", String.format("%s, %s", pickup.store.address, pickup.store.city));
        json.put("store_picture", pickup.store.company.picture);
        json.put("meals", mealsJson);
        return json;
    }

    /** The user's paid pickups of one status, as the app's FormattedOrder list. */
    private synchronized BackendServer.Reply ordersList(Accounts.Account account, String status) {
        if (account == null) {
            return Accounts.unauthorized();
        }
        List<Object> list = new ArrayList<Object>();
        for (Pickup pickup : pickupsOf(account)) {
            if (pickup.status.equals(status)) {
                list.add(orderJson(pickup));
            }
        }
        return BackendServer.Reply.json(200, Accounts.GSON.toJson(list));
    }

    private static Map<String, Object> orderJson(Pickup pickup) {
        List<Object> mealsJson = new ArrayList<Object>();
        for (Line line : pickup.lines) {
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("id", line.meal.id);
            json.put("title", line.meal.title);
            json.put("serving_number", line.serving);
            json.put("price", line.meal.priceCents / 100.0);
            json.put("customer_rate", line.meal.customerRate);
            json.put("type", line.meal.toCook ? "to_cook" : "to_eat");
            json.put("cooking_time", line.meal.cookingTime);
            json.put("max_feed", line.meal.maxFeed);
            json.put("min_feed", line.meal.minFeed);
            json.put("recipe", line.meal.recipe);
            mealsJson.add(json);
        }
        Store store = pickup.store;
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", pickup.id);
        json.put("number", pickup.number);
        json.put("pickup_time", Accounts.formatDate(pickup.time));
        json.put("current_store_time", Accounts.formatDate(new Date()));
        json.put("price", pickup.totalCents() / 100.0);
        json.put("store_address", store.address);
        json.put("store_city", store.city);
        json.put("company", store.company.name);
        json.put("lat", store.lat);
        json.put("lng", store.lng);
        json.put("lanes_number", 0);
        json.put("selected_lane", 0);
        json.put("status", pickup.status);
        json.put("picture", store.company.picture);
        json.put("phone_number", store.phone);
        json.put("extension_number", store.extension);
        json.put("meals", mealsJson);
        return json;
    }

    /**
     * Marks a pickup as handed over by the store, so it moves to the picked orders.
     *
     * @param number the order number on the ticket
     */
    synchronized void pickUp(String number) {
        for (List<Pickup> list : pickups.values()) {
            for (Pickup pickup : list) {
                if (pickup.number.equals(number)) {
                    pickup.status = "picked";
                }
            }
        }
    }

    /**
     * A Twilio Client capability token (a JWT signed with HS256) that lets the user call a store
     * and be called back under the client name "user{id}"; it lasts an hour.
     */
    private String capabilityToken(Accounts.Account account) throws Exception {
        Map<String, Object> header = new LinkedHashMap<String, Object>();
        header.put("typ", "JWT");
        header.put("alg", "HS256");
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("scope", "scope:client:outgoing?appSid=APdinnercall scope:client:incoming?clientName=user" + account.id);
        payload.put("iss", "ACdinnercall");
        payload.put("exp", System.currentTimeMillis() / 1000 + 3600);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = base64.encodeToString(Accounts.GSON.toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(Accounts.GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        // The token is signed with a secret drawn at random each time this class is built, and
        // "ACdinnercall" and "APdinnercall" are fixed values. Twilio checks a capability token's
        // signature against the auth token of the account named in iss, so Twilio's service would
        // not accept this token, and the stub never makes a call.
        mac.init(new SecretKeySpec(tokenSecret, "HmacSHA256"));
        return unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    }

    /** "1700" as "5:00 PM". */
    private static String hhmm(String time) {
        int hours = Integer.parseInt(time.substring(0, 2));
        return String.format(Locale.US, "%d:%s %s", hours % 12 == 0 ? 12 : hours % 12, time.substring(2), hours < 12 ? "AM" : "PM");
    }
}
