/*
 * Keeps every account, token, event, note and upload in fields of this one object, so all of it is
 * gone when the process ends. Its entry methods are synchronized on it, so requests take turns,
 * except that a waiting comment poll releases the lock. Mails and SMS codes are recorded and
 * printed for tests rather than delivered, and Facebook sign-in reads the identity straight out of
 * the token without contacting Facebook.
 */
package com.dalderel.letsapp.server;

import com.dalderel.letsapp.server.LetsAppServer.Answer;
import com.dalderel.letsapp.server.LetsAppServer.Mail;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import static com.dalderel.letsapp.server.LetsAppServer.at;
import static com.dalderel.letsapp.server.LetsAppServer.m;
import static com.dalderel.letsapp.server.LetsAppServer.str;

/**
 * The app's backend in LetsAppServer (stubs/server), under /api, in memory: accounts, token grants, profiles,
 * friends, groups, events with guests, votes and comments, notifications, shared locations and saved places.
 */
final class Backend {

    static final String CLIENT = "letsapp-android:letsapp-android-secret";
    private static final long TOKEN_SECONDS = 7200;
    private static final int EVENTS_PAGE = 10, NOTIFICATIONS_PAGE = 20, COMMENTS_PAGE = 20;
    private static final long COMMENTS_WAIT_MILLIS = 2000;
    private static final String[][] CATEGORIES = {{"1", "Dinner", "have dinner"}, {"2", "Coffee", "have coffee"},
            {"3", "Movie", "watch a movie"}, {"4", "Party", "party"}, {"5", "Sports", "play"}, {"6", "Meeting", "meet"},
            {"7", "Birthday", "celebrate"}, {"8", "Trip", "travel"}};
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private static final class User {
        int id;
        String email, password, name, firstName, lastName, phone, fbUid, avatar, device, smsCode, confirmToken, resetToken;
        boolean registered, confirmed, verified, hideSearch, hideFriends, hideEvents, sound = true;
        final Set<Integer> friends = new LinkedHashSet<>(), sentRequests = new LinkedHashSet<>();
        final Set<String> contacts = new LinkedHashSet<>();
    }

    private static final class Group {
        int id, owner;
        String name;
        final Set<Integer> members = new LinkedHashSet<>();
    }

    private static final class Place {
        int id;
        Integer owner;
        String name, address, foursquareId;
        Double lat, lng;
    }

    private static final class Guest {
        Boolean rsvp;
        boolean silent;
        String report;
    }

    /** A date (timing) or a place (location) proposed for an event, with its voters. */
    private static final class Suggestion {
        int id, by;
        Instant time;
        Place place;
        final Set<Integer> voters = new LinkedHashSet<>();
    }

    private static final class Comment {
        int id, user;
        String text;
        Instant at;
    }

    private static final class Event {
        int id, host, timestamp;
        String title, tagLine, cover, category;
        Instant startsAt;
        Place place;
        boolean chatting = true, guestsInvite = true, isPrivate = true;
        Integer reminder, repeat;
        final Map<Integer, Guest> guests = new LinkedHashMap<>();
        final List<Suggestion> timings = new ArrayList<>(), locations = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
    }

    private static final class Note {
        int id, to, actor;
        String namespace, trigger, text;
        Event event;
        boolean seen;
        Instant at;
    }

    private static final class Share {
        int from, to;
        Double lat, lng;
        String details;
        Instant at;
    }

    private static final class Token {
        int user;
        String refresh;
        long expires;
    }

    private final String mBase;
    private final SecureRandom mRandom = new SecureRandom();
    private int mSequence, mTimestamp;
    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<Integer, Group> mGroups = new LinkedHashMap<>();
    private final Map<Integer, Place> mPlaces = new LinkedHashMap<>();
    private final Map<Integer, Event> mEvents = new LinkedHashMap<>();
    private final List<Note> mNotes = new ArrayList<>();
    private final List<Share> mShares = new ArrayList<>();
    private final Map<String, Token> mAccessTokens = new HashMap<>();
    private final Map<String, Integer> mRefreshTokens = new HashMap<>();
    private final Map<String, byte[]> mUploads = new HashMap<>();
    private final List<Mail> mMails = new ArrayList<>();
    private final Map<String, String> mSmsCodes = new HashMap<>();

    Backend(String base) {
        mBase = base;
    }

    // Test-facing part (LetsAppServer's API)

    synchronized int addUser(String email, String password, String name, boolean verified, String phone) {
        User u = account(email, password, name);
        u.confirmed = true;
        u.verified = verified;
        u.phone = phone;
        return u.id;
    }

    synchronized int userId(String email) {
        User u = byEmail(email);
        if (u == null) {
            throw new IllegalArgumentException("No account " + email);
        }
        return u.id;
    }

    synchronized void befriend(int userId, int otherId) {
        befriend(user(userId), user(otherId));
    }

    synchronized Answer act(int userId, String method, String path, Map<String, String> query, JsonObject in) {
        return route(user(userId), method, path.split("/"), query, in, new HashMap<String, byte[]>());
    }

    synchronized String[] tokens(int userId) {
        Map<String, Object> grant = grant(user(userId));
        return new String[]{(String) grant.get("access_token"), (String) grant.get("refresh_token")};
    }

    synchronized void expireAccessTokens(int userId) {
        for (Token token : mAccessTokens.values()) {
            if (token.user == userId) {
                token.expires = 0;
            }
        }
    }

    synchronized List<Mail> mails() {
        return new ArrayList<>(mMails);
    }

    synchronized String smsCode(String phone) {
        return mSmsCodes.get(phone);
    }

    synchronized byte[] upload(String name) {
        return mUploads.get(name);
    }

    private User user(int id) {
        User u = mUsers.get(id);
        if (u == null) {
            throw new IllegalArgumentException("No user " + id);
        }
        return u;
    }

    // HTTP entry: client and token checks, then the routes

    synchronized Answer api(String method, String path, Map<String, String> headers, Map<String, String> query,
                            JsonObject in, Map<String, byte[]> files) {
        String[] p = path.split("/");
        String auth = headers.get("authorization");
        if (is(method, p, "GET", "confirmation")) {
            return confirm(query.get("confirmation_token"));
        }
        if (is(method, p, "POST", "oauth", "token") || is(method, p, "POST", "users")
                || is(method, p, "POST", "confirmation") || is(method, p, "POST", "password")) {
            if (!("Basic " + Base64.getEncoder().encodeToString(CLIENT.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
                return oauthError(401, "invalid_client", "Client authentication failed.");
            }
            switch (p[0]) {
                case "oauth":
                    return token(in);
                case "users":
                    return register(at(in, "user"));
                case "confirmation":
                    return resendConfirmation(str(in, "user", "email"));
                default:
                    return resetPassword(str(in, "user", "email"));
            }
        }
        Token token = auth != null && auth.startsWith("Bearer ") ? mAccessTokens.get(auth.substring(7)) : null;
        if (token == null || token.expires <= now().getEpochSecond()) {
            return oauthError(401, "invalid_token", "The access token is invalid or has expired.");
        }
        return route(mUsers.get(token.user), method, p, query, in, files);
    }

    private Answer route(User me, String method, String[] p, Map<String, String> q, JsonObject in, Map<String, byte[]> files) {
        switch (p[0]) {
            case "profile":
                return profile(me, method, p, in, files);
            case "verification":
                return verify(me, str(in, "user", "phone_number_verification_code"));
            case "users":
                return users(me, method, p, q);
            case "friends":
                return friends(me, method, p, in);
            case "events":
                return events(me, method, p, q, in, files);
            case "notifications":
                return notifications(me, method, p, q, in);
            case "locations":
                return savedPlaces(me, method, p, in);
            case "app":
                if (is(method, p, "GET", "app", "settings")) {
                    return settings();
                }
        }
        return notFound();
    }

    /** Whether the request is method on a path of these segments ("*" = any one segment). */
    private static boolean is(String method, String[] p, String m, String... pattern) {
        if (!method.equals(m) || p.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(p[i])) {
                return false;
            }
        }
        return true;
    }

    // Accounts and token grants

    private User account(String email, String password, String name) {
        User u = new User();
        u.id = next();
        u.email = blank(email) ? null : email.trim().toLowerCase();
        u.password = password;
        u.registered = true;
        setName(u, name);
        mUsers.put(u.id, u);
        return u;
    }

    private static void setName(User u, String name) {
        u.name = name == null ? "" : name.trim();
        int space = u.name.indexOf(' ');
        u.firstName = space < 0 ? u.name : u.name.substring(0, space);
        u.lastName = space < 0 ? "" : u.name.substring(space + 1);
    }

    private Answer token(JsonObject in) {
        String grantType = str(in, "grant_type");
        User u = null;
        if ("refresh_token".equals(grantType)) {
            Integer id = mRefreshTokens.remove(String.valueOf(str(in, "refresh_token")));
            u = id == null ? null : mUsers.get(id);
            for (Iterator<Token> it = mAccessTokens.values().iterator(); it.hasNext(); ) {
                if (it.next().refresh.equals(str(in, "refresh_token"))) {
                    it.remove();
                }
            }
        } else if ("password".equals(grantType) && at(in, "network") != null) {
            u = facebookAccount(str(in, "network", "provider"), str(in, "network", "token"));
        } else if ("password".equals(grantType)) {
            u = byEmail(str(in, "email"));
            if (u == null || u.password == null || !u.password.equals(str(in, "password"))) {
                u = null;
            } else if (!u.confirmed) {
                return oauthError(401, "invalid_grant", "You have to confirm your email address before continuing.");
            }
        } else {
            return oauthError(400, "unsupported_grant_type", "The authorization grant type is not supported.");
        }
        if (u == null) {
            return oauthError(401, "invalid_grant", "The provided authorization grant is invalid, expired or revoked.");
        }
        return new Answer(200, grant(u));
    }

    private Map<String, Object> grant(User u) {
        Token token = new Token();
        token.user = u.id;
        token.refresh = secret();
        token.expires = now().getEpochSecond() + TOKEN_SECONDS;
        String access = secret();
        mAccessTokens.put(access, token);
        mRefreshTokens.put(token.refresh, u.id);
        return m("access_token", access, "token_type", "bearer", "expires_in", TOKEN_SECONDS, "refresh_token", token.refresh,
                "created_at", now().getEpochSecond(), "user", user(u, u));
    }

    /** The identity of a Facebook stand-in token "localfb:id:email:name": {id, email, name}, or null. */
    private static String[] facebookIdentity(String provider, String token) {
        String[] parts = token == null ? new String[0] : token.split(":", 4);
        return "facebook".equals(provider) && parts.length == 4 && parts[0].equals("localfb") && !parts[1].isEmpty()
                ? new String[]{parts[1], parts[2], parts[3]} : null;
    }

    private User facebookAccount(String provider, String token) {
        String[] identity = facebookIdentity(provider, token);
        if (identity == null) {
            return null;
        }
        User u = byFacebook(identity[0]);
        if (u == null && !blank(identity[1])) {
            u = byEmail(identity[1]);
        }
        if (u == null) {
            u = account(identity[1], null, identity[2]);
        } else if (!u.registered) {
            u.registered = true;
            u.email = blank(identity[1]) ? null : identity[1].toLowerCase();
            setName(u, identity[2]);
        }
        u.fbUid = identity[0];
        u.confirmed = true;
        return u;
    }

    private Answer register(JsonElement in) {
        String name = str(in, "name"), email = str(in, "email"), password = str(in, "password");
        Errors errors = new Errors();
        if (blank(name)) {
            errors.add("name", "can't be blank");
        }
        if (blank(email) || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("email", "is invalid");
        } else if (byEmail(email) != null) {
            errors.add("email", "has already been taken");
        }
        checkPassword(errors, password, str(in, "password_confirmation"));
        if (!errors.isEmpty()) {
            return errors.answer(422);
        }
        User u = account(email, password, name);
        u.confirmToken = secret();
        mail(u, "Confirmation instructions", "Welcome " + u.name + "! Confirm your account: "
                + mBase + "/api/confirmation?confirmation_token=" + u.confirmToken);
        return new Answer(201, user(u, u));
    }

    private static void checkPassword(Errors errors, String password, String confirmation) {
        if (blank(password) || password.length() < 8) {
            errors.add("password", "is too short (minimum is 8 characters)");
        } else if (!password.equals(confirmation)) {
            errors.add("password_confirmation", "doesn't match Password");
        }
    }

    private Answer confirm(String token) {
        for (User u : mUsers.values()) {
            if (token != null && token.equals(u.confirmToken)) {
                u.confirmed = true;
                u.confirmToken = null;
                return new Answer(200, m("message", "Your email address has been successfully confirmed."));
            }
        }
        return Errors.of(422, "confirmation_token", "is invalid");
    }

    private Answer resendConfirmation(String email) {
        User u = byEmail(email);
        if (u == null) {
            return Errors.of(422, "email", "not found");
        }
        if (u.confirmed) {
            return Errors.of(422, "email", "was already confirmed, please try signing in");
        }
        u.confirmToken = secret();
        mail(u, "Confirmation instructions", "Confirm your account: " + mBase + "/api/confirmation?confirmation_token=" + u.confirmToken);
        return new Answer(201, m("email", u.email));
    }

    private Answer resetPassword(String email) {
        User u = byEmail(email);
        if (u == null) {
            return Errors.of(422, "email", "not found");
        }
        u.resetToken = secret();
        mail(u, "Reset password instructions", "Someone has requested to change your password. Your reset password token: "
                + u.resetToken);
        return new Answer(201, m("email", u.email));
    }

    /**
     * Nothing is delivered: the mail only joins the list that mails() copies out for tests, and it
     * is printed to standard output.
     */
    private void mail(User u, String subject, String body) {
        mMails.add(new Mail(u.email, subject, body));
        System.out.println("MAIL to " + u.email + ": " + subject + ": " + body);
    }

    // Profile, phone verification, networks, device, contacts

    private Answer profile(User me, String method, String[] p, JsonObject in, Map<String, byte[]> files) {
        if (is(method, p, "GET", "profile")) {
            return new Answer(200, user(me, me));
        } else if (is(method, p, "PATCH", "profile")) {
            return editProfile(me, at(in, "user"), files.get("user[avatar]"));
        } else if (is(method, p, "PATCH", "profile", "device")) {
            me.device = str(in, "device", "token");
            return new Answer(200, m("device", m("platform", str(in, "device", "platform"), "token", me.device)));
        } else if (is(method, p, "DELETE", "profile", "device")) {
            me.device = null;
            return new Answer(204, null);
        } else if (is(method, p, "POST", "profile", "networks")) {
            return link(me, at(in, "network"));
        } else if (is(method, p, "DELETE", "profile", "networks", "*")) {
            if (!"facebook".equals(p[2]) || me.fbUid == null) {
                return notFound();
            }
            if (me.password == null) {
                return Errors.of(422, "base", "You can't remove the only way you sign in");
            }
            me.fbUid = null;
            return new Answer(204, null);
        } else if (is(method, p, "PATCH", "profile", "contacts", "sync")) {
            for (JsonElement added : list(at(in, "added"))) {
                me.contacts.add(str(added, "phone_number"));
            }
            for (JsonElement removed : list(at(in, "removed"))) {
                me.contacts.remove(str(removed, "phone_number"));
            }
            return new Answer(200, m("contacts_count", me.contacts.size()));
        }
        return notFound();
    }

    private Answer editProfile(User me, JsonElement in, byte[] avatar) {
        Errors errors = new Errors();
        String password = str(in, "password"), phone = str(in, "phone_number");
        if (password != null && me.password != null && !me.password.equals(str(in, "current_password"))) {
            errors.add("current_password", "is invalid");
        } else if (password != null) {
            checkPassword(errors, password, str(in, "password_confirmation"));
        }
        if (phone != null) {
            phone = phone.replaceAll("[\\s()-]", "");
            if (!phone.matches("\\+\\d{8,15}")) {
                errors.add("phone_number", "is invalid");
            }
            for (User other : mUsers.values()) {
                if (other != me && other.registered && other.verified && samePhone(other.phone, phone)) {
                    errors.add("phone_number", "has already been taken");
                }
            }
        }
        if (!errors.isEmpty()) {
            return errors.answer(422);
        }
        if (str(in, "first_name") != null || str(in, "last_name") != null || str(in, "name") != null) {
            String first = str(in, "first_name") != null ? str(in, "first_name") : me.firstName;
            String last = str(in, "last_name") != null ? str(in, "last_name") : me.lastName;
            setName(me, str(in, "name") != null ? str(in, "name") : (first + " " + last));
            me.firstName = first.trim();
            me.lastName = last.trim();
        }
        if (avatar != null) {
            me.avatar = store(avatar);
        }
        me.sound = bool(in, "setting_sound", me.sound);
        me.hideFriends = bool(in, "setting_hide_friends", me.hideFriends);
        me.hideEvents = bool(in, "setting_hide_events", me.hideEvents);
        me.hideSearch = bool(in, "setting_hide_search", me.hideSearch);
        if (password != null) {
            me.password = password;
        }
        if (phone != null) {
            me.phone = phone;
            me.verified = false;
            // Four random digits, padded with zeros (7 gives 0007). No text message goes out: the
            // code is printed and kept under the phone number for smsCode().
            me.smsCode = String.format("%04d", mRandom.nextInt(10000));
            mSmsCodes.put(phone, me.smsCode);
            System.out.println("SMS to " + phone + ": Your LetsApp verification code is " + me.smsCode);
        }
        return new Answer(200, user(me, me));
    }

    private Answer verify(User me, String code) {
        if (me.smsCode == null || !me.smsCode.equals(code)) {
            return Errors.of(422, "phone_number_verification_code", "is invalid");
        }
        me.verified = true;
        me.smsCode = null;
        return new Answer(200, user(me, me));
    }

    private Answer link(User me, JsonElement network) {
        String[] identity = facebookIdentity(str(network, "provider"), str(network, "token"));
        if (identity == null || !identity[0].equals(str(network, "identifier"))) {
            return Errors.of(422, "token", "is invalid");
        }
        User holder = byFacebook(identity[0]);
        if (holder != null && holder != me && holder.registered) {
            return Errors.of(422, "identifier", "has already been taken");
        }
        if (holder != null && holder != me) {
            absorb(holder, me);
        }
        me.fbUid = identity[0];
        return new Answer(201, user(me, me));
    }

    /** Moves what was given to a not yet registered person (invites, group places, notes) to the account they became. */
    private void absorb(User placeholder, User me) {
        for (Event e : mEvents.values()) {
            Guest guest = e.guests.remove(placeholder.id);
            if (guest != null && !e.guests.containsKey(me.id)) {
                e.guests.put(me.id, guest);
            }
        }
        for (Group g : mGroups.values()) {
            if (g.members.remove(placeholder.id) && g.owner != me.id) {
                g.members.add(me.id);
            }
        }
        for (Note n : mNotes) {
            n.to = n.to == placeholder.id ? me.id : n.to;
        }
        mUsers.remove(placeholder.id);
    }

    // Users and friends

    private Answer users(User me, String method, String[] p, Map<String, String> q) {
        if (is(method, p, "GET", "users", "search")) {
            String text = q.get("q") == null ? "" : q.get("q").trim().toLowerCase();
            List<Object> found = new ArrayList<>();
            for (User u : mUsers.values()) {
                if (u != me && u.registered && !u.hideSearch && !text.isEmpty()
                        && (u.name.toLowerCase().contains(text) || text.equals(u.email))) {
                    found.add(user(u, me));
                }
            }
            return new Answer(200, found);
        }
        User u = p.length < 2 ? null : "facebook".equals(q.get("source")) ? byFacebook(p[1]) : mUsers.get(number(p[1]));
        if (u == null) {
            return notFound();
        } else if (is(method, p, "GET", "users", "*")) {
            return new Answer(200, user(u, me));
        } else if (is(method, p, "GET", "users", "*", "friends")) {
            return new Answer(200, users(friendsSeenBy(u, me), me));
        } else if (is(method, p, "GET", "users", "*", "events")) {
            return new Answer(200, events(eventsOf(u, me), me));
        }
        return notFound();
    }

    private Answer friends(User me, String method, String[] p, JsonObject in) {
        if (is(method, p, "GET", "friends")) {
            return new Answer(200, users(me.friends, me));
        } else if (is(method, p, "POST", "friends")) {
            return requestFriend(me, mUsers.get(number(str(in, "friend_id"))));
        } else if (is(method, p, "GET", "friends", "contacts")) {
            List<Integer> found = new ArrayList<>();
            for (User u : mUsers.values()) {
                for (String contact : me.contacts) {
                    if (u != me && u.registered && samePhone(contact, u.phone) && !found.contains(u.id)) {
                        found.add(u.id);
                    }
                }
            }
            return new Answer(200, users(found, me));
        } else if (p.length > 1 && p[1].equals("groups")) {
            return groups(me, method, p, in);
        } else if (p.length > 1 && p[1].equals("locations")) {
            return locations(me, method, p, in);
        }
        User u = p.length < 2 ? null : mUsers.get(number(p[1]));
        if (u == null || u == me) {
            return notFound();
        } else if (is(method, p, "PATCH", "friends", "*")) {
            if (!u.sentRequests.remove(me.id)) {
                return Errors.of(404, "base", "There is no friend request from " + u.name);
            }
            befriend(me, u);
            notify(u.id, me, "friends", "response", me.name + " accepted your friend request", null);
            return new Answer(200, user(u, me));
        } else if (is(method, p, "DELETE", "friends", "*")) {
            boolean known = me.friends.remove(u.id) | u.friends.remove(me.id) | me.sentRequests.remove(u.id) | u.sentRequests.remove(me.id);
            return known ? new Answer(204, null) : notFound();
        } else if (is(method, p, "PATCH", "friends", "*", "location")) {
            if (!me.friends.contains(u.id)) {
                return notFound();
            }
            Share share = new Share();
            share.from = me.id;
            share.to = u.id;
            share.details = str(in, "location", "details");
            share.lat = decimal(str(in, "location", "latitude"));
            share.lng = decimal(str(in, "location", "longitude"));
            share.at = now();
            mShares.add(share);
            notify(u.id, me, "locations", "response", me.name + (blank(share.details) ? " shared a location" : ": " + share.details), null);
            return new Answer(200, m("location", location(share)));
        }
        return notFound();
    }

    private Answer requestFriend(User me, User u) {
        if (u == null || u == me) {
            return notFound();
        }
        if (me.friends.contains(u.id) || me.sentRequests.contains(u.id)) {
            return Errors.of(422, "friend_id", me.friends.contains(u.id) ? "is already your friend" : "has your request already");
        }
        if (u.sentRequests.remove(me.id)) {
            befriend(me, u);
            notify(u.id, me, "friends", "response", me.name + " accepted your friend request", null);
        } else {
            me.sentRequests.add(u.id);
            notify(u.id, me, "friends", "request", me.name + " sent you a friend request", null);
        }
        return new Answer(201, user(u, me));
    }

    private static void befriend(User a, User b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
        a.sentRequests.remove(b.id);
        b.sentRequests.remove(a.id);
    }

    private Answer groups(User me, String method, String[] p, JsonObject in) {
        if (is(method, p, "GET", "friends", "groups")) {
            List<Object> groups = new ArrayList<>();
            for (Group g : mGroups.values()) {
                if (g.owner == me.id) {
                    groups.add(group(g, me));
                }
            }
            return new Answer(200, groups);
        } else if (is(method, p, "POST", "friends", "groups")) {
            if (blank(str(in, "group", "name"))) {
                return Errors.of(422, "name", "can't be blank");
            }
            Group g = new Group();
            g.id = next();
            g.owner = me.id;
            g.name = str(in, "group", "name").trim();
            mGroups.put(g.id, g);
            return new Answer(201, group(g, me));
        }
        Group g = p.length < 3 ? null : mGroups.get(number(p[2]));
        if (g == null || g.owner != me.id) {
            return notFound();
        } else if (is(method, p, "GET", "friends", "groups", "*")) {
            return new Answer(200, group(g, me));
        } else if (is(method, p, "DELETE", "friends", "groups", "*")) {
            mGroups.remove(g.id);
            return new Answer(204, null);
        } else if (is(method, p, "PATCH", "friends", "groups", "*")) {
            if (!blank(str(in, "group", "name"))) {
                g.name = str(in, "group", "name").trim();
            }
            for (JsonElement member : list(at(in, "group", "members_attributes"))) {
                for (User u : people(me, member)) {
                    if ("true".equals(str(member, "_destroy"))) {
                        g.members.remove(u.id);
                    } else if (u != me) {
                        g.members.add(u.id);
                    }
                }
            }
            return new Answer(204, null);
        }
        return notFound();
    }

    private Map<String, Object> group(Group g, User me) {
        return m("id", g.id, "name", g.name, "members_count", g.members.size(), "members", users(g.members, me));
    }

    /**
     * The people one entry of a guests or members list names: a LetsApp user ("id"), a group of mine ("group_id"
     * or source "group"), a Facebook friend (networks_attributes, or source "facebook" with the Facebook id) or a
     * phone contact (name and phone_number); people not on LetsApp yet are kept as not registered users.
     */
    private List<User> people(User me, JsonElement entry) {
        String source = str(entry, "source"), id = str(entry, "id"), name = str(entry, "name");
        List<User> people = new ArrayList<>();
        if (at(entry, "group_id") != null || "group".equals(source)) {
            Group g = mGroups.get(number(at(entry, "group_id") != null ? str(entry, "group_id") : id));
            for (int member : g != null && g.owner == me.id ? g.members : Collections.<Integer>emptySet()) {
                people.add(mUsers.get(member));
            }
        } else if (at(entry, "networks_attributes") != null || "facebook".equals(source)) {
            List<JsonElement> networks = list(at(entry, "networks_attributes"));
            String fbUid = networks.isEmpty() ? id : str(networks.get(0), "identifier");
            User u = byFacebook(fbUid);
            if (u == null && fbUid != null) {
                u = placeholder(name);
                u.fbUid = fbUid;
            }
            people.add(u);
        } else if (str(entry, "phone_number") != null && (id == null || "phone_contact".equals(source))) {
            User u = null;
            for (User other : mUsers.values()) {
                u = u == null && samePhone(other.phone, str(entry, "phone_number")) ? other : u;
            }
            if (u == null) {
                u = placeholder(name);
                u.phone = str(entry, "phone_number");
            }
            people.add(u);
        } else {
            people.add(mUsers.get(number(id)));
        }
        people.removeAll(Collections.singleton((User) null));
        return people;
    }

    private User placeholder(String name) {
        User u = account(null, null, name);
        u.registered = false;
        return u;
    }

    // "Where you @": location requests and answers

    private Answer locations(User me, String method, String[] p, JsonObject in) {
        if (is(method, p, "POST", "friends", "locations")) {
            Set<Integer> asked = new LinkedHashSet<>();
            for (JsonElement id : list(at(in, "friend_ids"))) {
                asked.add(number(id.getAsString()));
            }
            for (JsonElement id : list(at(in, "group_ids"))) {
                Group g = mGroups.get(number(id.getAsString()));
                asked.addAll(g != null && g.owner == me.id ? g.members : Collections.<Integer>emptySet());
            }
            asked.retainAll(me.friends);
            if (asked.isEmpty()) {
                return Errors.of(422, "friend_ids", "must name at least one of your friends");
            }
            for (int friend : asked) {
                notify(friend, me, "locations", "request", me.name + " wants to know where you are", null);
            }
            return new Answer(204, null);
        } else if (is(method, p, "GET", "friends", "locations")) {
            List<Object> shared = new ArrayList<>();
            for (int from : lastShares(me).keySet()) {
                shared.add(user(mUsers.get(from), me));
            }
            return new Answer(200, shared);
        }
        return notFound();
    }

    /** The last location each friend shared with me, by friend. */
    private Map<Integer, Share> lastShares(User me) {
        Map<Integer, Share> last = new LinkedHashMap<>();
        for (Share share : mShares) {
            if (share.to == me.id) {
                last.remove(share.from);
                last.put(share.from, share);
            }
        }
        return last;
    }

    private Map<String, Object> location(Share share) {
        return share == null ? null : m("latitude", share.lat, "longitude", share.lng, "details", share.details, "updated_at", iso(share.at));
    }

    // Events

    private Answer events(User me, String method, String[] p, Map<String, String> q, JsonObject in, Map<String, byte[]> files) {
        if (p.length == 1 && method.equals("GET")) {
            String year = q.get("on[year]"), month = q.get("on[month]"), day = q.get("on[day]");
            if (year != null || month != null || day != null) {
                return page(mine(me, e -> e.startsAt != null && matches(e.startsAt, year, month, day)), me, q);
            }
            return page(mine(me, e -> e.host != me.id && e.guests.get(me.id).rsvp == null && !past(e)), me, q);
        } else if (is(method, p, "POST", "events")) {
            if (blank(str(in, "event", "title"))) {
                return Errors.of(422, "title", "can't be blank");
            }
            Event e = new Event();
            e.id = next();
            e.host = me.id;
            e.timestamp = Math.max(mTimestamp + 1, (int) now().getEpochSecond());
            mTimestamp = e.timestamp;
            Guest host = new Guest();
            host.rsvp = true;
            e.guests.put(me.id, host);
            mEvents.put(e.id, e);
            apply(e, me, at(in, "event"), files);
            return new Answer(201, event(e, me));
        } else if (is(method, p, "GET", "events", "upcoming")) {
            return page(mine(me, e -> !past(e)), me, q);
        } else if (is(method, p, "GET", "events", "past")) {
            return page(mine(me, this::past), me, q);
        } else if (is(method, p, "GET", "events", "my")) {
            return new Answer(200, events(eventsOf(me, me), me));
        }
        Event e = p.length < 2 ? null : mEvents.get(number(p[1]));
        Guest guest = e == null ? null : e.guests.get(me.id);
        if (guest == null) {
            return notFound();
        } else if (is(method, p, "GET", "events", "*")) {
            return new Answer(200, event(e, me));
        } else if (is(method, p, "PATCH", "events", "*") || is(method, p, "DELETE", "events", "*")) {
            if (e.host != me.id) {
                return Errors.of(403, "base", "Only the host can change this event");
            }
            if (method.equals("DELETE")) {
                mEvents.remove(e.id);
                notifyGuests(e, me, "events", "cancel", me.name + " cancelled " + e.title);
                return new Answer(204, null);
            }
            apply(e, me, at(in, "event"), files);
            notifyGuests(e, me, "events", "update", me.name + " updated " + e.title);
            return new Answer(200, event(e, me));
        } else if (is(method, p, "PATCH", "events", "*", "rsvp")) {
            guest.rsvp = bool(in, "event_guest", "rsvp");
            notify(e.host, me, "events", "rsvp", me.name + (Boolean.TRUE.equals(guest.rsvp) ? " is going to " : " can't make it to ") + e.title, e);
            return new Answer(204, null);
        } else if (is(method, p, "PATCH", "events", "*", "silent")) {
            guest.silent = Boolean.TRUE.equals(bool(in, "event_guest", "setting_silent"));
            return new Answer(200, event(e, me));
        } else if (is(method, p, "POST", "events", "*", "report")) {
            if (guest.report != null) {
                return Errors.of(422, "base", "You have already reported this event");
            }
            String reason = str(in, "reason") != null ? str(in, "reason") : str(in, "report", "reason");
            guest.report = reason == null ? "" : reason;
            return new Answer(201, event(e, me));
        } else if (is(method, p, "DELETE", "events", "*", "leave")) {
            if (e.host == me.id) {
                return Errors.of(422, "base", "The host can't leave the event");
            }
            e.guests.remove(me.id);
            return new Answer(204, null);
        } else if (is(method, p, "GET", "events", "*", "guests")) {
            List<Object> guests = new ArrayList<>();
            for (Map.Entry<Integer, Guest> g : e.guests.entrySet()) {
                Map<String, Object> u = user(mUsers.get(g.getKey()), me);
                u.put("rsvp", g.getValue().rsvp);
                guests.add(u);
            }
            return new Answer(200, guests);
        } else if (is(method, p, "PATCH", "events", "*", "guests", "invite")) {
            if (e.host != me.id && !e.guestsInvite) {
                return Errors.of(403, "base", "Only the host can invite guests to this event");
            }
            invite(e, me, at(in, "event", "guests_attributes"));
            return new Answer(200, m("guests_count", e.guests.size()));
        } else if (p.length > 2 && p[2].equals("comments")) {
            return comments(me, e, method, p, q, in);
        } else if (p.length > 2 && (p[2].equals("timings") || p[2].equals("locations"))) {
            return suggestions(me, e, method, p, in);
        }
        return notFound();
    }

    /** Sets what the create/edit multipart (or JSON) holds; the fields it leaves out stay as they are. */
    private void apply(Event e, User me, JsonElement in, Map<String, byte[]> files) {
        e.title = !blank(str(in, "title")) ? str(in, "title").trim() : e.title;
        e.tagLine = at(in, "tag_line") != null ? str(in, "tag_line") : e.tagLine;
        e.category = at(in, "category_id") != null ? str(in, "category_id") : e.category;
        e.chatting = bool(in, "setting_chatting_enabled", e.chatting);
        e.guestsInvite = bool(in, "setting_guests_invite", e.guestsInvite);
        e.isPrivate = bool(in, "setting_private", e.isPrivate);
        e.reminder = at(in, "setting_reminder_interval") != null ? number(str(in, "setting_reminder_interval")) : e.reminder;
        e.repeat = at(in, "setting_repeat_every") != null ? number(str(in, "setting_repeat_every")) : e.repeat;
        if (files.get("event[cover]") != null) {
            e.cover = store(files.get("event[cover]"));
        }
        if (at(in, "starts_at") != null) {
            e.startsAt = time(str(in, "starts_at"));
            if ("false".equals(str(in, "starts_at_decided")) && e.startsAt != null) {
                suggest(e, me, e.startsAt, null);
                e.startsAt = null;
            }
        }
        if (at(in, "location_attributes") != null) {
            e.place = place(at(in, "location_attributes"));
            if ("false".equals(str(in, "location_decided")) && e.place != null) {
                suggest(e, me, null, e.place);
                e.place = null;
            }
        }
        invite(e, me, at(in, "guests_attributes"));
    }

    private void invite(Event e, User me, JsonElement guests) {
        for (JsonElement entry : list(guests)) {
            for (User u : people(me, entry)) {
                if (!e.guests.containsKey(u.id)) {
                    e.guests.put(u.id, new Guest());
                    notify(u.id, me, "events", "invite", me.name + " invited you to " + e.title, e);
                }
            }
        }
    }

    /** An existing place by id, the place of a Foursquare venue, or a new one; null when none is named. */
    private Place place(JsonElement in) {
        Place place = mPlaces.get(number(str(in, "id")));
        String foursquareId = str(in, "foursquare_id");
        for (Place known : mPlaces.values()) {
            place = place == null && foursquareId != null && foursquareId.equals(known.foursquareId) ? known : place;
        }
        if (place == null && !blank(str(in, "name"))) {
            place = new Place();
            place.id = next();
            place.name = str(in, "name").trim();
            place.address = str(in, "address");
            place.lat = decimal(str(in, "latitude"));
            place.lng = decimal(str(in, "longitude"));
            place.foursquareId = foursquareId;
            mPlaces.put(place.id, place);
        }
        return place;
    }

    private boolean past(Event e) {
        return e.startsAt != null && e.startsAt.isBefore(now());
    }

    private static boolean matches(Instant time, String year, String month, String day) {
        LocalDate date = time.atZone(ZoneId.systemDefault()).toLocalDate();
        return (year == null || String.valueOf(date.getYear()).equals(year.trim()))
                && (month == null || String.valueOf(date.getMonthValue()).equals(month.trim().replaceFirst("^0", "")))
                && (day == null || String.valueOf(date.getDayOfMonth()).equals(day.trim().replaceFirst("^0", "")));
    }

    /** Events I am a guest of (the host is one) that pass the test. */
    private List<Event> mine(User me, Predicate<Event> test) {
        List<Event> mine = new ArrayList<>();
        for (Event e : mEvents.values()) {
            if (e.guests.containsKey(me.id) && test.test(e)) {
                mine.add(e);
            }
        }
        return mine;
    }

    /** A user's events as a viewer sees them, newest first: the ones the user goes to that the viewer is a guest of too. */
    private List<Event> eventsOf(User u, User viewer) {
        List<Event> events = new ArrayList<>();
        for (Event e : mEvents.values()) {
            Guest guest = e.guests.get(u.id);
            if (guest != null && !Boolean.FALSE.equals(guest.rsvp) && (u == viewer || !u.hideEvents && e.guests.containsKey(viewer.id))) {
                events.add(0, e);
            }
        }
        return events;
    }

    /** The newest first, EVENTS_PAGE at a time, older than the timestamp "before". */
    private Answer page(List<Event> events, User me, Map<String, String> q) {
        Integer before = number(q.get("before"));
        List<Event> page = new ArrayList<>();
        for (int i = events.size() - 1; i >= 0 && page.size() < EVENTS_PAGE; i--) {
            if (before == null || events.get(i).timestamp < before) {
                page.add(events.get(i));
            }
        }
        return new Answer(200, events(page, me));
    }

    private List<Object> events(List<Event> events, User me) {
        List<Object> list = new ArrayList<>();
        for (Event e : events) {
            list.add(event(e, me));
        }
        return list;
    }

    private Map<String, Object> event(Event e, User me) {
        Guest g = e.guests.get(me.id);
        // has_liked is always false, because this server keeps no likes.
        return m("id", e.id, "title", e.title, "tag_line", e.tagLine, "cover", image(e.cover, "cover-" + e.category), "timestamp", e.timestamp,
                "guests_count", e.guests.size(), "setting_guests_invite", e.guestsInvite, "setting_chatting_enabled", e.chatting,
                "setting_private", e.isPrivate, "setting_reminder_interval", e.reminder, "setting_repeat_every", e.repeat,
                "category", category(e.category), "location", place(e.place), "starts_at", iso(e.startsAt), "user", user(mUsers.get(e.host), me),
                "@context", m("is_host", e.host == me.id, "is_guest", g != null, "rsvp", g == null ? null : g.rsvp,
                        "is_silent", g != null && g.silent, "has_started", past(e), "HasReported", g != null && g.report != null, "has_liked", false));
    }

    private Map<String, Object> place(Place p) {
        return p == null ? null : m("id", p.id, "name", p.name, "address", p.address, "latitude", p.lat, "longitude", p.lng,
                "foursquare_id", p.foursquareId);
    }

    private Map<String, Object> category(String id) {
        for (String[] c : CATEGORIES) {
            if (c[0].equals(id)) {
                Map<String, Object> icon = image(null, "category-" + id);
                icon.put("medium", m("url", icon.get("url")));
                icon.put("small", m("url", icon.get("url")));
                return m("id", Integer.valueOf(id), "name", c[1], "verb", c[2], "icon", icon);
            }
        }
        return null;
    }

    private Answer settings() {
        List<Object> categories = new ArrayList<>();
        for (String[] c : CATEGORIES) {
            categories.add(category(c[0]));
        }
        return new Answer(200, m("event_categories", categories, "rsvp_statuses",
                m("going", Collections.singletonList(m("id", "1", "name", "Going")),
                        "not_going", Collections.singletonList(m("id", "2", "name", "Not going")))));
    }

    // Comments: oldest first; "before" pages back, "after" waits a little for newer ones

    private Answer comments(User me, Event e, String method, String[] p, Map<String, String> q, JsonObject in) {
        if (is(method, p, "POST", "events", "*", "comments")) {
            String text = str(in, "comment", "text");
            if (blank(text)) {
                return Errors.of(422, "text", "can't be blank");
            } else if (!e.chatting) {
                return Errors.of(422, "base", "Chatting is disabled for this event");
            }
            Comment c = new Comment();
            c.id = next();
            c.user = me.id;
            c.text = text;
            c.at = now();
            e.comments.add(c);
            notifyGuests(e, me, "comments", "create", me.name + ": " + text);
            notifyAll();
            return new Answer(201, comment(c, me));
        } else if (!is(method, p, "GET", "events", "*", "comments")) {
            return notFound();
        }
        Integer before = number(q.get("before")), after = number(q.get("after"));
        long until = System.currentTimeMillis() + COMMENTS_WAIT_MILLIS;
        List<Object> list = new ArrayList<>();
        while (true) {
            for (int i = e.comments.size() - 1; i >= 0 && (after != null || list.size() < COMMENTS_PAGE); i--) {
                Comment c = e.comments.get(i);
                if ((before == null || c.id < before) && (after == null || c.id > after)) {
                    list.add(0, comment(c, me));
                }
            }
            long left = until - System.currentTimeMillis();
            if (after == null || !list.isEmpty() || left <= 0 || !mEvents.containsKey(e.id)) {
                return new Answer(200, list);
            }
            try {
                wait(left);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return new Answer(200, list);
            }
        }
    }

    private Map<String, Object> comment(Comment c, User me) {
        return m("id", c.id, "text", c.text, "user", user(mUsers.get(c.user), me), "created_at", iso(c.at), "@context", m("is_self", c.user == me.id));
    }

    // Date and place voting

    private Answer suggestions(User me, Event e, String method, String[] p, JsonObject in) {
        boolean timings = p[2].equals("timings");
        List<Suggestion> list = timings ? e.timings : e.locations;
        if (is(method, p, "GET", "events", "*", p[2])) {
            List<Object> all = new ArrayList<>();
            for (Suggestion s : list) {
                all.add(suggestion(s, e, me));
            }
            return new Answer(200, all);
        } else if (is(method, p, "POST", "events", "*", p[2])) {
            Instant time = timings ? time(str(in, "event_timing", "starts_at")) : null;
            Place place = timings ? null : place(at(in, "event_location", "location_attributes"));
            if (time == null && place == null) {
                return Errors.of(422, timings ? "starts_at" : "location", "can't be blank");
            }
            return new Answer(201, suggestion(suggest(e, me, time, place), e, me));
        }
        Suggestion s = null;
        for (Suggestion each : list) {
            s = p.length > 3 && String.valueOf(each.id).equals(p[3]) ? each : s;
        }
        if (s == null) {
            return notFound();
        } else if (is(method, p, "GET", "events", "*", p[2], "*", "voters")) {
            return new Answer(200, users(s.voters, me));
        } else if (is(method, p, "POST", "events", "*", p[2], "*", "vote")) {
            if (!s.voters.add(me.id)) {
                return Errors.of(422, "base", "You have already voted for this " + (timings ? "date" : "place"));
            }
            notify(e.host, me, "votes", timings ? "timing" : "location",
                    me.name + " voted for " + (timings ? "a date" : s.place.name) + " for " + e.title, e);
            return new Answer(201, suggestion(s, e, me));
        }
        return notFound();
    }

    private Suggestion suggest(Event e, User me, Instant time, Place place) {
        Suggestion s = new Suggestion();
        s.id = next();
        s.by = me.id;
        s.time = time;
        s.place = place;
        (time != null ? e.timings : e.locations).add(s);
        notifyGuests(e, me, time != null ? "event_timings" : "event_locations", "create",
                me.name + " suggested " + (time != null ? "a date" : place.name) + " for " + e.title);
        return s;
    }

    /** A timing (starts_at in the server's zone: the app reads its first 19 characters as local time) or a place suggestion. */
    private Map<String, Object> suggestion(Suggestion s, Event e, User me) {
        Map<String, Object> context = m("has_voted", s.voters.contains(me.id), "is_self", s.by == me.id, "is_host", e.host == me.id,
                "is_guest", e.guests.containsKey(me.id));
        return m("id", s.id, "votes_count", s.voters.size(), "@context", context, "location", place(s.place),
                "starts_at", s.time == null ? null : ISO.format(s.time.atZone(ZoneId.systemDefault())));
    }

    // Notifications

    private void notify(int to, User actor, String namespace, String trigger, String text, Event e) {
        Guest guest = e == null ? null : e.guests.get(to);
        if (to == actor.id || guest != null && guest.silent && !trigger.equals("cancel")) {
            return;
        }
        Note n = new Note();
        n.id = next();
        n.to = to;
        n.actor = actor.id;
        n.namespace = namespace;
        n.trigger = trigger;
        n.text = text;
        n.event = e;
        n.at = now();
        mNotes.add(n);
    }

    private void notifyGuests(Event e, User actor, String namespace, String trigger, String text) {
        for (int guest : new ArrayList<>(e.guests.keySet())) {
            notify(guest, actor, namespace, trigger, text, e);
        }
    }

    /** Requests wait for an answer (friend requests, invites, location requests); updates are the rest. */
    private static boolean isRequest(Note n) {
        String kind = n.namespace + "/" + n.trigger;
        return kind.equals("friends/request") || kind.equals("events/invite") || kind.equals("locations/request");
    }

    private Answer notifications(User me, String method, String[] p, Map<String, String> q, JsonObject in) {
        if (method.equals("GET") && (p.length == 1 || p.length == 2 && (p[1].equals("requests") || p[1].equals("updates")))) {
            Integer before = number(q.get("before"));
            List<Object> page = new ArrayList<>();
            for (int i = mNotes.size() - 1; i >= 0 && page.size() < NOTIFICATIONS_PAGE; i--) {
                Note n = mNotes.get(i);
                if (n.to == me.id && (before == null || n.id < before) && (p.length == 1 || isRequest(n) == p[1].equals("requests"))) {
                    page.add(note(n, me));
                }
            }
            return new Answer(200, page);
        } else if (is(method, p, "PATCH", "notifications", "seen")) {
            Set<String> ids = new LinkedHashSet<>();
            for (JsonElement id : list(at(in, "ids"))) {
                ids.add(id.getAsString());
            }
            for (Note n : mNotes) {
                n.seen |= n.to == me.id && ids.contains(String.valueOf(n.id));
            }
            return new Answer(200, m("unseen_notifications_count", unseen(me)));
        } else if (is(method, p, "DELETE", "notifications", "*")) {
            for (Iterator<Note> it = mNotes.iterator(); it.hasNext(); ) {
                Note n = it.next();
                if (n.to == me.id && String.valueOf(n.id).equals(p[1])) {
                    it.remove();
                    return new Answer(204, null);
                }
            }
        }
        return notFound();
    }

    private Map<String, Object> note(Note n, User me) {
        Event e = n.event;
        Map<String, Object> related = e == null ? null : m("id", e.id, "text", e.title, "cover", image(e.cover, "cover-" + e.category),
                "event", m("id", e.id, "title", e.title, "category", category(e.category)));
        return m("id", n.id, "namespace", n.namespace, "trigger", n.trigger, "text", n.text, "seen", n.seen, "created_at", iso(n.at),
                "user", user(mUsers.get(n.actor), me), "related", related);
    }

    private int unseen(User me) {
        int unseen = 0;
        for (Note n : mNotes) {
            unseen += n.to == me.id && !n.seen ? 1 : 0;
        }
        return unseen;
    }

    // Saved places

    private Answer savedPlaces(User me, String method, String[] p, JsonObject in) {
        if (is(method, p, "GET", "locations")) {
            List<Object> saved = new ArrayList<>();
            for (Place place : mPlaces.values()) {
                if (place.owner != null && place.owner == me.id) {
                    saved.add(place(place));
                }
            }
            return new Answer(200, saved);
        } else if (is(method, p, "POST", "locations")) {
            if (blank(str(in, "name"))) {
                return Errors.of(422, "name", "can't be blank");
            }
            Place place = new Place();
            place.id = next();
            place.owner = me.id;
            mPlaces.put(place.id, place);
            return new Answer(201, place(savePlace(place, in)));
        }
        Place place = p.length < 2 ? null : mPlaces.get(number(p[1]));
        if (place == null || place.owner == null || place.owner != me.id) {
            return notFound();
        } else if (is(method, p, "PATCH", "locations", "*")) {
            return new Answer(200, place(savePlace(place, in)));
        } else if (is(method, p, "DELETE", "locations", "*")) {
            place.owner = null;
            return new Answer(204, null);
        }
        return notFound();
    }

    private Place savePlace(Place place, JsonObject in) {
        place.name = !blank(str(in, "name")) ? str(in, "name").trim() : place.name;
        place.address = at(in, "address") != null ? str(in, "address") : place.address;
        place.lat = at(in, "latitude") != null ? decimal(str(in, "latitude")) : place.lat;
        place.lng = at(in, "longitude") != null ? decimal(str(in, "longitude")) : place.lng;
        return place;
    }

    // Users as a viewer sees them

    private List<Object> users(Iterable<Integer> ids, User me) {
        List<Object> list = new ArrayList<>();
        for (int id : ids) {
            list.add(user(mUsers.get(id), me));
        }
        return list;
    }

    private Set<Integer> friendsSeenBy(User u, User viewer) {
        return u == viewer || !u.hideFriends ? u.friends : Collections.<Integer>emptySet();
    }

    private Map<String, Object> user(User u, User me) {
        boolean self = u == me, close = self || me.friends.contains(u.id);
        Set<Integer> mutual = new LinkedHashSet<>(u.friends);
        mutual.retainAll(me.friends);
        String relation = self ? null : me.friends.contains(u.id) ? "friend" : me.sentRequests.contains(u.id) ? "request_pending"
                : u.sentRequests.contains(me.id) ? "response_pending" : "not_friend";
        Map<String, Object> context = m("is_self", self, "is_mutual", !self && me.friends.contains(u.id) && u.friends.contains(me.id),
                "is_network", self ? u.password == null : null, "is_verified", self ? u.verified : null, "relation", relation,
                "events_count", eventsOf(u, me).size(), "friends_count", m("all", friendsSeenBy(u, me).size(), "mutual", self ? 0 : mutual.size()),
                "unseen_notifications_count", self ? unseen(u) : null);
        List<Object> networks = new ArrayList<>();
        if (u.fbUid != null) {
            networks.add(m("provider", "facebook", "identifier", u.fbUid));
        }
        // someone known only by a Facebook id (not on LetsApp yet) is a Facebook user, named by that id
        boolean facebookOnly = !u.registered && u.fbUid != null;
        return m("id", facebookOnly ? u.fbUid : u.id, "uid", u.fbUid, "name", u.name, "first_name", u.firstName, "last_name", u.lastName,
                "email", close ? u.email : null, "phone_number", close ? u.phone : null, "source", facebookOnly ? "facebook" : "mateegy",
                "avatar", image(u.avatar, "avatar-" + u.id), "networks", networks, "app_installed", u.registered,
                "location", location(lastShares(me).get(u.id)),
                "setting_hide_search", self ? u.hideSearch : null, "setting_hide_friends", self ? u.hideFriends : null,
                "setting_hide_events", self ? u.hideEvents : null, "setting_sound", self ? u.sound : null, "@context", context);
    }

    private Map<String, Object> image(String upload, String placeholder) {
        String url = upload != null ? mBase + "/uploads/" + upload : mBase + "/images/" + placeholder + ".png";
        return m("url", url, "icon", m("url", url), "square", m("url", url), "mobile", m("url", url));
    }

    /**
     * The bytes stay in memory under a sequence-numbered name such as 12.jpeg and can be read back
     * through upload(); nothing is written to disk.
     */
    private String store(byte[] image) {
        String name = next() + ".jpeg";
        mUploads.put(name, image);
        return name;
    }

    private User byEmail(String email) {
        for (User u : mUsers.values()) {
            if (email != null && u.email != null && u.email.equals(email.trim().toLowerCase())) {
                return u;
            }
        }
        return null;
    }

    private User byFacebook(String fbUid) {
        for (User u : mUsers.values()) {
            if (fbUid != null && fbUid.equals(u.fbUid)) {
                return u;
            }
        }
        return null;
    }

    /** The same number when the last nine digits agree (or all of them, for shorter numbers). */
    private static boolean samePhone(String a, String b) {
        String x = a == null ? "" : a.replaceAll("\\D", ""), y = b == null ? "" : b.replaceAll("\\D", "");
        int n = Math.min(9, Math.min(x.length(), y.length()));
        return n > 0 && (x.length() >= 9 && y.length() >= 9 ? x.substring(x.length() - n).equals(y.substring(y.length() - n)) : x.equals(y));
    }

    // Values

    private int next() {
        return ++mSequence;
    }

    private String secret() {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    private static String iso(Instant time) {
        return time == null ? null : ISO.format(time.atOffset(ZoneOffset.UTC));
    }

    /** ISO-8601 with an offset, or without one in the server's zone (as the app's voting screens send it); "" is none. */
    private static Instant time(String value) {
        if (blank(value)) {
            return null;
        }
        try {
            return OffsetDateTime.parse(value.trim()).toInstant();
        } catch (RuntimeException withoutOffset) {
            try {
                return LocalDateTime.parse(value.trim()).atZone(ZoneId.systemDefault()).toInstant();
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Integer number(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A coordinate; the app's "null" and "NaN" for an unknown one are none. */
    private static Double decimal(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Boolean bool(JsonElement in, String... keys) {
        String value = str(in, keys);
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    private static boolean bool(JsonElement in, String key, boolean otherwise) {
        Boolean value = bool(in, key);
        return value == null ? otherwise : value;
    }

    /** The entries of a JSON array, or the values of an object keyed "0", "1", ... as the app sends lists. */
    private static List<JsonElement> list(JsonElement json) {
        List<JsonElement> list = new ArrayList<>();
        if (json instanceof JsonArray) {
            for (JsonElement e : (JsonArray) json) {
                list.add(e);
            }
        } else if (json instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet()) {
                list.add(e.getValue());
            }
        }
        return list;
    }

    // Errors, in the shape parser.ErrorParser and api.LetsAppError read

    private static Answer notFound() {
        return Errors.of(404, "base", "Not found");
    }

    static Answer error(int status, String field, String message) {
        return Errors.of(status, field, message);
    }

    private static Answer oauthError(int status, String error, String description) {
        Answer answer = Errors.of(status, "base", description);
        ((Map<String, Object>) answer.body).put("error", error);
        ((Map<String, Object>) answer.body).put("error_description", description);
        return answer;
    }

    private static final class Errors {
        private final Map<String, List<String>> mErrors = new LinkedHashMap<>();
        private final List<String> mMessages = new ArrayList<>();

        static Answer of(int status, String field, String message) {
            Errors errors = new Errors();
            errors.add(field, message);
            return errors.answer(status);
        }

        void add(String field, String message) {
            if (!mErrors.containsKey(field)) {
                mErrors.put(field, new ArrayList<String>());
            }
            mErrors.get(field).add(message);
            String name = field.replace('_', ' ');
            mMessages.add(field.equals("base") ? message : Character.toUpperCase(name.charAt(0)) + name.substring(1) + " " + message);
        }

        boolean isEmpty() {
            return mErrors.isEmpty();
        }

        Answer answer(int status) {
            String sentence = mMessages.size() == 1 ? mMessages.get(0)
                    : String.join(", ", mMessages.subList(0, mMessages.size() - 1)) + " and " + mMessages.get(mMessages.size() - 1);
            return new Answer(status, m("errors", mErrors, "error_messages", mMessages, "error_messages_sentence", sentence));
        }
    }
}
