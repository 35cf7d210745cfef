/*
 * Stand-in for DinnerCall's REST backend (see BackendServer): the family-dinner part, with the dinners
 * the users logged, their pictures, notes and shared messages, the conversation questions, and the
 * figures and the map computed from the dinners it holds, all in memory.
 */
package com.dravavan.dinnercall.backend;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The family dinners and the requests about them.
 */
public class FamilyDinners {

    /** A logged dinner; the non-transient fields are what the app's model.Dinner reads. */
    public static class Dinner {
        String id;
        String number;
        String date;
        int time;
        int participants;
        String note = "";
        List<Picture> pictures;

        transient Accounts.Account account;
        transient Date start;
        transient double lat;
        transient double lng;
        transient String questions;
        transient String message;
        transient final List<byte[]> pictureBytes = new ArrayList<byte[]>();

        public String getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public Date getStart() {
            return start;
        }

        /** @return the length in seconds */
        public int getTime() {
            return time;
        }

        public int getParticipants() {
            return participants;
        }

        public double getLat() {
            return lat;
        }

        public String getNote() {
            return note;
        }

        /** @return the message of the last picture upload, or null before any upload */
        public String getMessage() {
            return message;
        }

        /** @return the pictures as uploaded */
        public List<byte[]> getPictureBytes() {
            return pictureBytes;
        }
    }

    /** The addresses of a hosted picture, as the app's model.DinnerPictureModel reads them. */
    static class Picture {
        String thumb_url;
        String picture_url;
    }

    /** How far "nearby" reaches, in kilometres. */
    private static final double NEARBY_KM = 50;
    /** The width of a thumbnail, in pixels. */
    private static final int THUMBNAIL_WIDTH = 150;
    private static final String[] QUESTIONS = {
            "What was the best part of your day?",
            "If you could have any superpower, what would it be?",
            "What is something new you learned this week?",
            "Where would you like to go on our next trip?",
            "Who made you smile today, and how?",
            "What is a food you have never tried but would like to?",
            "If you could meet anyone from history, who would it be?",
            "What are you looking forward to this weekend?"
    };
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    private final Accounts accounts;
    private final BackendServer server;
    private final String baseURL;
    private final List<Dinner> dinners = new ArrayList<Dinner>();

    FamilyDinners(BackendServer server, Accounts accounts, String baseURL) {
        this.server = server;
        this.accounts = accounts;
        this.baseURL = baseURL;

        server.route("GET", "dinners_people_involved", request -> {
            if (accounts.authorize(request) == null) {
                return Accounts.unauthorized();
            }
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("number", String.valueOf(peopleInvolved(all())));
            return json(reply);
        });
        server.route("GET", "conversation_questions", request -> {
            if (accounts.authorize(request) == null) {
                return Accounts.unauthorized();
            }
            List<Map<String, String>> questions = new ArrayList<Map<String, String>>();
            for (int i = 0; i < QUESTIONS.length; i++) {
                Map<String, String> question = new LinkedHashMap<String, String>();
                question.put("id", String.valueOf(i + 1));
                question.put("question", QUESTIONS[i]);
                questions.add(question);
            }
            return json(questions);
        });
        server.route("POST", "log_family_dinner", this::logDinner);
        server.route("POST", "join_pictures_family_dinner", this::joinPictures);
        server.route("GET", "dinners_pictures", request -> {
            Accounts.Account account = accounts.authorize(request);
            return account == null ? Accounts.unauthorized() : json(dinnersOf(account));
        });
        server.route("POST", "dinner_pictures_note", request -> {
            Accounts.Account account = accounts.authorize(request);
            if (account == null) {
                return Accounts.unauthorized();
            }
            synchronized (this) {
                for (Dinner dinner : dinners) {
                    if (dinner.account == account && dinner.id.equals(request.params.get("dinner"))
                            && request.params.get("note") != null) {
                        dinner.note = request.params.get("note");
                        return success(true);
                    }
                }
            }
            return BackendServer.Reply.json(404, "{\"success\":false}");
        });
        server.route("GET", "family_dinners_stats", this::stats);
        server.route("GET", "family_dinners_map", request -> {
            if (accounts.authorize(request) == null) {
                return Accounts.unauthorized();
            }
            return new BackendServer.Reply(200, "text/html; charset=utf-8", map().getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * Holds a new dinner.
     *
     * @param start   when it began
     * @param seconds how long it lasted
     * @return the dinner, numbered in the order the dinners were logged
     */
    public synchronized Dinner log(Accounts.Account account, int participants, int seconds, Date start,
                                   double lat, double lng) {
        Dinner dinner = new Dinner();
        dinner.id = UUID.randomUUID().toString().substring(0, 8);
        dinner.number = String.valueOf(dinners.size() + 1);
        dinner.account = account;
        dinner.participants = participants;
        dinner.time = seconds;
        dinner.start = start;
        dinner.date = Accounts.formatDate(start);
        dinner.lat = lat;
        dinner.lng = lng;
        dinners.add(dinner);
        return dinner;
    }

    /**
     * Adds a picture to a dinner and hosts it with its thumbnail.
     */
    public synchronized void addPicture(Dinner dinner, byte[] jpeg) {
        String path = String.format("dinner_pictures/%s/%d", dinner.id, dinner.pictureBytes.size() + 1);
        byte[] thumbnail = thumbnail(jpeg);
        server.route("GET", path + ".jpeg", request -> new BackendServer.Reply(200, "image/jpeg", jpeg));
        server.route("GET", path + "_thumb.jpeg", request -> new BackendServer.Reply(200, "image/jpeg", thumbnail));
        Picture picture = new Picture();
        picture.picture_url = baseURL + path + ".jpeg";
        picture.thumb_url = baseURL + path + "_thumb.jpeg";
        if (dinner.pictures == null) {
            dinner.pictures = new ArrayList<Picture>();
        }
        dinner.pictures.add(picture);
        dinner.pictureBytes.add(jpeg);
    }

    /** @return the account's dinners, newest first */
    public synchronized List<Dinner> dinnersOf(Accounts.Account account) {
        List<Dinner> mine = new ArrayList<Dinner>();
        for (Dinner dinner : dinners) {
            if (dinner.account == account) {
                mine.add(0, dinner);
            }
        }
        return mine;
    }

    private synchronized List<Dinner> all() {
        return new ArrayList<Dinner>(dinners);
    }

    /**
     * A dinner tracked live is logged when it ends; a past meal comes with its day ("yyyy/MM/dd").
     */
    private BackendServer.Reply logDinner(BackendServer.Request request) {
        Accounts.Account account = accounts.authorize(request);
        if (account == null) {
            return Accounts.unauthorized();
        }
        Map<String, String> params = request.params;
        Dinner dinner;
        try {
            int participants = Integer.parseInt(params.get("participants"));
            int seconds = Integer.parseInt(params.get("time"));
            Date start = new Date(System.currentTimeMillis() - seconds * 1000L);
            if (params.get("date") != null) {
                SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                day.setLenient(false);
                start = day.parse(params.get("date"));
            }
            dinner = log(account, participants, seconds, start, Double.parseDouble(params.get("lat")),
                    Double.parseDouble(params.get("lng")));
        } catch (NumberFormatException | NullPointerException | ParseException e) {
            return BackendServer.Reply.json(400, "{\"success\":false}");
        }
        dinner.questions = params.get("question");
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("success", true);
        reply.put("number", dinner.number);
        return json(reply);
    }

    /**
     * The pictures and the message of a dinner, as a multipart body: the text parts dinner (its
     * number), content, access_token and type, then one file part per picture.
     */
    private BackendServer.Reply joinPictures(BackendServer.Request request) {
        Accounts.Account account = accounts.authorize(request);
        if (account == null) {
            return Accounts.unauthorized();
        }
        String contentType = request.headers.get("content-type");
        if (contentType == null || !contentType.contains("boundary=")) {
            return BackendServer.Reply.json(400, "{\"success\":false}");
        }
        Map<String, byte[]> parts = parts(request.body, contentType.substring(contentType.indexOf("boundary=") + 9));
        Dinner dinner = null;
        synchronized (this) {
            for (Dinner held : dinners) {
                if (held.account == account && parts.containsKey("dinner") && held.number.equals(text(parts.get("dinner")))) {
                    dinner = held;
                }
            }
        }
        if (dinner == null) {
            return BackendServer.Reply.json(404, "{\"success\":false}");
        }
        dinner.message = parts.containsKey("content") ? text(parts.get("content")) : "";
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            if (part.getKey().endsWith(".jpeg")) {
                addPicture(dinner, part.getValue());
            }
        }
        return success(true);
    }

    /**
     * The user's figures, those of the dinners within NEARBY_KM of lat and lng, and the world's;
     * times in minutes. The user's people are those of other users' dinners held on a day the user
     * held one too.
     */
    private BackendServer.Reply stats(BackendServer.Request request) {
        Accounts.Account account = accounts.authorize(request);
        if (account == null) {
            return Accounts.unauthorized();
        }
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(request.params.get("lat"));
            lng = Double.parseDouble(request.params.get("lng"));
        } catch (NumberFormatException | NullPointerException e) {
            return BackendServer.Reply.json(400, "{\"message\":\"lat and lng are needed\"}");
        }
        List<Dinner> all = all();
        List<Dinner> mine = dinnersOf(account);
        List<Dinner> nearby = new ArrayList<Dinner>();
        Set<String> days = new HashSet<String>();
        for (Dinner dinner : mine) {
            days.add(day(dinner.start));
        }
        List<Dinner> shared = new ArrayList<Dinner>();
        Set<Accounts.Account> people = new LinkedHashSet<Accounts.Account>();
        for (Dinner dinner : all) {
            if (distanceKm(lat, lng, dinner.lat, dinner.lng) <= NEARBY_KM) {
                nearby.add(dinner);
            }
            if (dinner.account != account && days.contains(day(dinner.start))) {
                shared.add(dinner);
                people.add(dinner.account);
            }
        }

        List<Map<String, String>> pictures = new ArrayList<Map<String, String>>();
        for (Accounts.Account person : people) {
            Map<String, String> picture = new LinkedHashMap<String, String>();
            picture.put("picture", person.picture == null || person.picture.isEmpty() ? null : person.picture);
            pictures.add(picture);
        }
        Map<String, Object> peopleHolder = new LinkedHashMap<String, Object>();
        peopleHolder.put("total", peopleInvolved(shared));
        peopleHolder.put("dinners", pictures);
        Map<String, Object> you = figures(mine);
        you.put("people", peopleHolder);

        long now = System.currentTimeMillis();
        int inProgress = 0;
        for (Dinner dinner : all) {
            if (dinner.start.getTime() <= now && now < dinner.start.getTime() + dinner.time * 1000L) {
                inProgress++;
            }
        }
        Map<String, Object> globally = new LinkedHashMap<String, Object>();
        globally.put("total_world_wide", all.size());
        globally.put("in_progress", inProgress);
        globally.put("people_involved", peopleInvolved(all));
        globally.put("total_time", seconds(all) / 60);

        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("you", you);
        reply.put("nearby", figures(nearby));
        reply.put("globally", globally);
        return json(reply);
    }

    /** The dinners of the last 7 and 30 days, and the averages and total time in minutes. */
    private static Map<String, Object> figures(List<Dinner> dinners) {
        long now = System.currentTimeMillis();
        int last7Days = 0;
        int last30Days = 0;
        for (Dinner dinner : dinners) {
            long age = now - dinner.start.getTime();
            if (age <= 7 * 24 * 3600 * 1000L) {
                last7Days++;
            }
            if (age <= 30 * 24 * 3600 * 1000L) {
                last30Days++;
            }
        }
        int count = Math.max(dinners.size(), 1);
        Map<String, Object> figures = new LinkedHashMap<String, Object>();
        figures.put("last7Days", last7Days);
        figures.put("last30Days", last30Days);
        figures.put("avgParticipants", (double) peopleInvolved(dinners) / count);
        figures.put("avgTime", seconds(dinners) / 60.0 / count);
        figures.put("total", seconds(dinners) / 60.0);
        return figures;
    }

    private static int peopleInvolved(List<Dinner> dinners) {
        int people = 0;
        for (Dinner dinner : dinners) {
            people += dinner.participants;
        }
        return people;
    }

    private static long seconds(List<Dinner> dinners) {
        long seconds = 0;
        for (Dinner dinner : dinners) {
            seconds += dinner.time;
        }
        return seconds;
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A world map page marking every dinner held, sized by its people. */
    private String map() {
        StringBuilder marks = new StringBuilder();
        for (Dinner dinner : all()) {
            marks.append(String.format(Locale.US, "[%f,%f,%d],", dinner.lat, dinner.lng, dinner.participants));
        }
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Family dinners</title></head><body style=\"margin:0\">"
                + "<canvas id=\"map\" width=\"360\" height=\"180\" style=\"width:100%\"></canvas><script>"
                + "var dinners = [" + marks + "];"
                + "var c = document.getElementById('map').getContext('2d');"
                + "c.fillStyle = '#dde8f0'; c.fillRect(0, 0, 360, 180); c.fillStyle = '#d33';"
                + "dinners.forEach(function (d) { c.beginPath();"
                + " c.arc(d[1] + 180, 90 - d[0], 2 + Math.min(d[2], 8), 0, 2 * Math.PI); c.fill(); });"
                + "</script></body></html>";
    }

    /**
     * Splits a multipart body into its parts, by name (a file part by its name too).
     */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, first, 0);
        while (position >= 0) {
            int start = position + (body[position] == '\r' ? delimiter.length : first.length);
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int end = indexOf(body, delimiter, start);
            int headers = indexOf(body, headersEnd, start);
            if (end < 0 || headers < 0 || headers > end) {
                break;
            }
            Matcher name = NAME.matcher(new String(body, start, headers - start, StandardCharsets.ISO_8859_1));
            if (name.find()) {
                byte[] content = new byte[end - headers - headersEnd.length];
                System.arraycopy(body, headers + headersEnd.length, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            position = end;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /** The app writes one byte per char (DataOutputStream.writeBytes). */
    private static String text(byte[] part) {
        return new String(part, StandardCharsets.UTF_8);
    }

    /** A thumbnail THUMBNAIL_WIDTH wide; a picture ImageIO can't read is its own thumbnail. */
    private static byte[] thumbnail(byte[] picture) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
            if (image == null) {
                return picture;
            }
            int height = Math.max(1, image.getHeight() * THUMBNAIL_WIDTH / image.getWidth());
            BufferedImage thumbnail = new BufferedImage(THUMBNAIL_WIDTH, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = thumbnail.createGraphics();
            graphics.drawImage(image, 0, 0, THUMBNAIL_WIDTH, height, null);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumbnail, "jpeg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return picture;
        }
    }

    private static BackendServer.Reply success(boolean success) {
        return BackendServer.Reply.json(200, "{\"success\":" + success + "}");
    }

    private static BackendServer.Reply json(Object reply) {
        return BackendServer.Reply.json(200, Accounts.GSON.toJson(reply));
    }
}
