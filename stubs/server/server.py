#!/usr/bin/python3
"""Stand-in for the sighting service at https://www.sighting-service.example/Mobile/, which can't be
had here. It is a small HTTPS server for every endpoint the app calls. It keeps users, devices,
sightings with their pictures and sounds, likes, favourites, comments, alert profiles, languages,
club messages and the reference lists in memory, starting from a seed file, and answers every call
from that state.

Start:  python3 stubs/server/server.py [--port N] [--data FILE]   (defaults: 443, seed.json beside it)
The app finds it through stubs/server/hosts (-Djdk.net.hosts.file=...) and trusts cert.pem through
stubs/server/truststore.p12 (-Djavax.net.ssl.trustStore=..., password changeit).
"""
import argparse
import base64
import json
import math
import os
import ssl
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
ERROR, DATA, MESSAGE, LOGOUT = 0, 1, 2, 3  # the envelope's Type values
PUSH_TYPES = ("Like", "Comment")  # EnumUtils.PushNotificationType ordinals
SIGHTING_FIELDS = ("Quantity", "Circumstance", "Trustworthy", "Condition", "Costume", "Latitude", "Longitude",
                   "AdditionalInfo", "PositionSelection", "PositionRadius")
COMPASS = ("N", "NE", "E", "SE", "S", "SW", "W", "NW")
ROUTES = {}


def route(path, method="POST", cred=True):
    """Registers a Store method as the handler of /Mobile/<path>."""
    def register(handler):
        ROUTES["/Mobile/" + path] = (method, handler, cred)
        return handler
    return register


def utc_now():
    """UTC wall clock to the millisecond, the precision of the app's DateTimeModel."""
    now = datetime.now(timezone.utc).replace(tzinfo=None)
    return now.replace(microsecond=now.microsecond // 1000 * 1000)


def to_dtm(moment):
    return {"Year": moment.year, "Month": moment.month, "Day": moment.day, "Hour": moment.hour,
            "Minute": moment.minute, "Second": moment.second, "Millisecond": moment.microsecond // 1000}


def from_dtm(model):
    """A DateTimeModel as a datetime; None when it is absent or no valid date (an open bound)."""
    try:
        return datetime(max(1, model["Year"]), model["Month"], model["Day"], model.get("Hour", 0),
                        model.get("Minute", 0), model.get("Second", 0), model.get("Millisecond", 0) * 1000)
    except (TypeError, KeyError, ValueError, AttributeError):
        return None


def arg(body, key, default=None):
    """A request value by key in any case: the app spells the same key sightingId, SightingId, Id, id."""
    for name, value in body.items():
        if name.lower() == key.lower():
            return value
    return default


def version_key(text):
    return [int(part) if part.isdigit() else 0 for part in str(text or "").split(".")]


def distance_and_bearing(lat1, lng1, lat2, lng2):
    """Great-circle distance in km and initial bearing in degrees from point 1 to point 2."""
    p1, p2, dl = math.radians(lat1), math.radians(lat2), math.radians(lng2 - lng1)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    bearing = math.degrees(math.atan2(math.sin(dl) * math.cos(p2),
                                      math.cos(p1) * math.sin(p2) - math.sin(p1) * math.cos(p2) * math.cos(dl)))
    return 2 * 6371 * math.asin(math.sqrt(a)), bearing % 360


class Store:
    """The service's state, loaded from the seed; one lock serialises the requests."""

    def __init__(self, seed):
        now = utc_now()
        ago = lambda hours: now - timedelta(hours=hours)
        self.lock = threading.Lock()
        self.app_versions = seed["AppVersions"]
        self.app_languages = {lang["Code"]: lang["Name"] for lang in seed["AppLanguages"]}
        self.species_languages = seed["SpeciesLanguages"]
        self.clubs = {club["Id"]: club for club in seed["Clubs"]}
        self.users = {user["Id"]: dict(user, Push={kind: False for kind in PUSH_TYPES}, Devices={})
                      for user in seed["Users"]}
        self.rarities = {rarity["Weight"]: rarity for rarity in seed["Rarities"]}
        self.birds = {bird["Id"]: bird for bird in seed["Birds"]}
        self.countries = {country["Id"]: country for country in seed["Countries"]}
        self.groups = {group["Id"]: group for group in seed["RegionGroups"]}
        self.regions = {region["Id"]: region for region in seed["Regions"]}
        self.sites = seed["Sites"]
        self.profiles = {profile["Id"]: profile for profile in seed["Profiles"]}
        self.sightings, self.images, self.sounds, self.media_ids = {}, {}, {}, 0
        for seeded in seed["Sightings"]:
            sighting = {key: value for key, value in seeded.items() if not key.endswith(("HoursAgo", "Images", "Sounds"))}
            sighting.update(Created=ago(seeded["HoursAgo"]), Reported=ago(seeded["HoursAgo"]),
                            Updated=ago(seeded.get("UpdatedHoursAgo", seeded["HoursAgo"])), Likes=set())
            self.sightings[sighting["Id"]] = sighting
            self.apply_media(self.images, sighting["Id"], [{"Data": data} for data in seeded.get("Images", [])])
            self.apply_media(self.sounds, sighting["Id"], [{"Data": data} for data in seeded.get("Sounds", [])])
        for like in seed["Likes"]:
            self.sightings[like["SightingId"]]["Likes"].add(like["UserId"])
        self.favorites = {(fav["UserId"], fav["SightingId"]) for fav in seed["Favorites"]}
        self.comments = {c["Id"]: dict(c, Date=ago(c["HoursAgo"])) for c in seed["Comments"]}
        self.last_comment_id = max(self.comments, default=0)  # ids of deleted comments are not reused
        self.messages = {m["Id"]: dict(m, Date=ago(m["HoursAgo"])) for m in seed["Messages"]}
        self.read, self.deleted = set(), set()  # (user id, message id)

    # ---- helpers ----

    def call(self, handler, needs_cred, cred, content_type, raw):
        """Parses the body, checks the Cred header and runs the handler: (Type, Data)."""
        if "x-www-form-urlencoded" in content_type:
            body = {key: values[0] for key, values in parse_qs(raw).items()}
        else:
            body = json.loads(raw) if raw.strip() else {}
        if not isinstance(body, dict):
            raise ValueError("the body is no JSON object")
        with self.lock:
            user = None
            if needs_cred:
                user, refusal = self.user_for(cred)
                if user is None:
                    return (ERROR, refusal) if handler is Store.login else (LOGOUT, None)
            return handler(self, user, body)

    def user_for(self, cred):
        """The user that Cred = Base64(email:password:androidId) names, or (None, why); a password may hold ':'."""
        try:
            text = base64.b64decode(cred + "=" * (-len(cred) % 4)).decode("utf-8")
        except (TypeError, ValueError):
            return None, "You are not logged in"
        email, _, rest = text.partition(":")
        password, colon, _android_id = rest.rpartition(":")  # the device id is not checked
        user = next((u for u in self.users.values() if u["Email"].lower() == email.lower()), None)
        if not colon or user is None:
            return None, "Unknown user"
        if user["Password"] != password:
            return None, "Wrong password"
        return user, None

    def apply_media(self, store, sighting_id, items):
        """Applies the app's media actions to one sighting's list: 0 add, 1 replace, 2 delete."""
        kept = store.setdefault(sighting_id, [])
        for item in items or []:
            action, data = arg(item, "Action", 0), arg(item, "Data")
            old = next((m for m in kept if m["Id"] == arg(item, "Id")), kept[0] if kept else None)
            if action == 2 and old:
                kept.remove(old)
            elif action == 1 and old and data:
                old["Data"] = data
            elif data:
                self.media_ids += 1
                kept.append({"Id": self.media_ids, "Data": data})
        if not kept:
            del store[sighting_id]

    def nearest_site(self, lat, lng):
        """(site, km, bearing from the site) of the site nearest to a position, or None without one."""
        if lat is None or lng is None:
            return None
        return min(((site,) + distance_and_bearing(site["Latitude"], site["Longitude"], lat, lng) for site in self.sites),
                   key=lambda found: found[1])

    def place(self, sighting):
        """Country, region, sites and location of a sighting, from the site nearest to it."""
        found = self.nearest_site(sighting["Latitude"], sighting["Longitude"])
        if found is None:
            return {"Country": None, "Region": None, "SubRegion": None, "Location": None, "Sites": [],
                    "RegionsNew": [], "CustomRegions": None}
        site, km, bearing = found
        regions = [self.regions[region_id] for region_id in site["RegionIds"]]
        home = next(region for region in regions if not region["Custom"])
        custom = {}
        for region in regions:
            if region["Custom"]:
                custom.setdefault(self.groups[region["RegionGroupId"]]["Name"], []).append(region["Name"])
        location = site["Name"]
        if km >= 0.5:
            location = "%.1f km %s of %s" % (km, COMPASS[int((bearing + 22.5) // 45) % 8], site["Name"])
        return {"Country": self.countries[home["CountryId"]]["Name"], "Region": home["Name"], "SubRegion": site["Name"],
                "Location": location, "Sites": [site["Name"]], "RegionsNew": [region["Name"] for region in regions],
                "CustomRegions": [{"Name": name, "Regions": names} for name, names in custom.items()] or None}

    def bird_json(self, bird_id, user):
        bird = self.birds[bird_id]
        rarity = self.rarities[bird["Rarity"]]
        return {"Id": bird_id, "Name": bird["Names"].get(user["SpeciesLanguage"], bird["Names"]["en"]),
                "RarityName": rarity["Name"], "RarityDesc": rarity["Desc"], "RarityWeight": rarity["Weight"],
                "InternationalName": bird["InternationalName"]}

    def user_json(self, user):
        return {"Id": user["Id"], "Name": user["Name"], "Email": user["Email"],
                "Club": self.clubs[user["ClubId"]]["Name"], "PhoneNumber": user["Phone"]}

    def sighting_json(self, sighting, user):
        """A sighting as SightingMessageModel for one user; media are fetched apart, so they go as null."""
        sighting_id = sighting["Id"]
        model = {key: sighting[key] for key in SIGHTING_FIELDS}
        model.update(self.place(sighting))
        model.update({
            "Id": sighting_id, "Bird": self.bird_json(sighting["BirdId"], user),
            "Reporter": self.user_json(self.users[sighting["ReporterId"]]),
            "MobileCreatedDate": to_dtm(sighting["Created"]), "MobileUpdatedDate": to_dtm(sighting["Updated"]),
            "MobileReportedDate": to_dtm(sighting["Reported"]), "Edit": sighting["ReporterId"] == user["Id"],
            "SightingImages": None, "SightingSounds": None,
            "HasImage": sighting_id in self.images, "HasSound": sighting_id in self.sounds,
            "Likes": {"Count": len(sighting["Likes"]), "LikedByUser": user["Id"] in sighting["Likes"]},
            "Comments": None, "NumberOfComments": len(self.comments_of(sighting_id)),
            "IsFavorite": (user["Id"], sighting_id) in self.favorites})
        return {"BirdSighting": model, "Type": 1 if sighting["Updated"] > sighting["Created"] else 0}

    def comments_of(self, sighting_id):
        return sorted((c for c in self.comments.values() if c["SightingId"] == sighting_id), key=lambda c: c["Date"])

    def comment_json(self, comment, user):
        author = self.users[comment["UserId"]]
        return {"Id": comment["Id"], "Text": comment["Text"], "Username": author["Name"], "Date": to_dtm(comment["Date"]),
                "UserId": author["Id"], "UserClubId": author["ClubId"], "Commentator": author is user}

    def rule_matches(self, rule, sighting):
        if self.birds[sighting["BirdId"]]["Rarity"] < rule.get("MinRarity", 0):
            return False
        found = self.nearest_site(sighting["Latitude"], sighting["Longitude"])
        return not rule.get("RegionIds") or (found is not None and bool(set(rule["RegionIds"]) & set(found[0]["RegionIds"])))

    def rule_text(self, rule):
        species = ("%s or rarer" % self.rarities[rule["MinRarity"]]["Name"]) if rule.get("MinRarity") else "All species"
        return "%s in %s" % (species, ", ".join(self.regions[i]["Name"] for i in rule.get("RegionIds", [])) or "all regions")

    def in_profile(self, sighting, user):
        profile = self.profiles.get(user["ActiveProfile"])
        return profile is None or any(self.rule_matches(rule, sighting) for rule in profile["Rules"])

    def page(self, user, body, sightings):
        """Sightings by update date, newest first, up to Amount: FromDate..ToDate, or ToDate..FromDate when Earlier."""
        first, second = from_dtm(arg(body, "FromDate")), from_dtm(arg(body, "ToDate"))
        low, high = (second, first) if arg(body, "Earlier") else (first, second)
        chosen = sorted((s for s in sightings
                         if (low is None or s["Updated"] >= low) and (high is None or s["Updated"] <= high)),
                        key=lambda s: s["Updated"], reverse=True)
        return DATA, [self.sighting_json(s, user) for s in chosen[:max(0, arg(body, "Amount", 15))]]

    def push(self, kind, sighting, actor):
        """Pushes a like or comment to the reporter's devices that take pushes (logged: no push service here)."""
        owner = self.users[sighting["ReporterId"]]
        if owner is not actor and owner["Push"][kind]:
            for uid, device in owner["Devices"].items():
                if device["PushEnabled"]:
                    sys.stderr.write("push %s on sighting %d by %s to device %s\n" % (kind, sighting["Id"], actor["Name"], uid))

    def sighting_or_none(self, body, key):
        return self.sightings.get(arg(body, key))

    def messages_for(self, user):
        return {mid: m for mid, m in self.messages.items() if m["ClubId"] in (None, user["ClubId"])}

    # ---- MobileSighting ----

    @route("MobileSighting/Add")
    def add(self, user, body):
        """Type 0 = a new report or a follow-up of the sighting Id (a new sighting), 1 = an edit of the caller's own."""
        model = arg(body, "BirdSighting") or {}
        bird_id = arg(arg(model, "Bird") or {}, "Id")
        if bird_id not in self.birds:
            return ERROR, "Choose a species"
        now, sighting_id = utc_now(), arg(model, "Id")
        if arg(body, "Type", 0) == 1:
            sighting = self.sightings.get(sighting_id)
            if sighting is None or sighting["ReporterId"] != user["Id"]:
                return ERROR, "You can only edit your own reports"
        else:
            if sighting_id is not None and sighting_id not in self.sightings:
                return ERROR, "The sighting to follow up no longer exists"
            sighting = {"Id": max(self.sightings, default=0) + 1, "ReporterId": user["Id"], "Created": now, "Likes": set(),
                        "FollowUpOf": sighting_id}
            self.sightings[sighting["Id"]] = sighting
        sighting.update({key: arg(model, key, sighting.get(key)) for key in SIGHTING_FIELDS})
        sighting.update(BirdId=bird_id, Reported=from_dtm(arg(model, "MobileReportedDate")) or now, Updated=now)
        self.apply_media(self.images, sighting["Id"], arg(model, "SightingImages"))
        self.apply_media(self.sounds, sighting["Id"], arg(model, "SightingSounds"))
        return DATA, self.sighting_json(sighting, user)

    @route("MobileSighting/PollForSightings")
    def poll_for_sightings(self, user, body):
        return self.page(user, body, [s for s in self.sightings.values() if self.in_profile(s, user)])

    @route("MobileSighting/GetUserSightings")
    def get_user_sightings(self, user, body):
        return self.page(user, body, [s for s in self.sightings.values() if s["ReporterId"] == user["Id"]])

    def media(self, store, body, what):
        sighting = self.sighting_or_none(body, "SightingId")
        if sighting is None:
            return ERROR, "Unknown sighting"
        if sighting["Id"] not in store:
            return ERROR, "This sighting has no %s" % what
        return DATA, [dict(item, Action=0) for item in store[sighting["Id"]]]

    @route("MobileSighting/GetSightingImages")
    def get_sighting_images(self, user, body):
        return self.media(self.images, body, "picture")

    @route("MobileSighting/GetSightingSounds")
    def get_sighting_sounds(self, user, body):
        return self.media(self.sounds, body, "sound")

    @route("MobileSighting/AddSightingLike")
    def add_sighting_like(self, user, body):
        sighting = self.sighting_or_none(body, "sightingId")
        if sighting is None:
            return ERROR, "Unknown sighting"
        if user["Id"] not in sighting["Likes"]:
            sighting["Likes"].add(user["Id"])
            self.push("Like", sighting, user)
        return MESSAGE, True

    @route("MobileSighting/GetVolatileData")
    def get_volatile_data(self, user, body):
        sighting = self.sighting_or_none(body, "sightingId")
        if sighting is None:
            return ERROR, "Unknown sighting"
        return DATA, {"Likes": {"Count": len(sighting["Likes"]), "LikedByUser": user["Id"] in sighting["Likes"]},
                      "Comments": [self.comment_json(c, user) for c in self.comments_of(sighting["Id"])]}

    @route("MobileSighting/AddSightingComment")
    def add_sighting_comment(self, user, body):
        sighting, text = self.sighting_or_none(body, "sightingId"), (arg(body, "text") or "").strip()
        if sighting is None:
            return ERROR, "Unknown sighting"
        if not text:
            return ERROR, "The comment is empty"
        self.last_comment_id += 1
        comment_id = self.last_comment_id
        self.comments[comment_id] = {"Id": comment_id, "SightingId": sighting["Id"], "UserId": user["Id"], "Text": text,
                                     "Date": utc_now()}
        self.push("Comment", sighting, user)
        return MESSAGE, True

    @route("MobileSighting/EditSightingComment")
    def edit_sighting_comment(self, user, body):
        comment, text = self.comments.get(arg(body, "commentId")), (arg(body, "text") or "").strip()
        if comment is None:
            return ERROR, "Unknown comment"
        if comment["UserId"] != user["Id"]:
            return ERROR, "You can only edit your own comments"
        if not text:
            return ERROR, "The comment is empty"
        comment["Text"] = text
        return MESSAGE, True

    @route("MobileSighting/DeleteSightingComment")
    def delete_sighting_comment(self, user, body):
        """The author may delete a comment, and so may a club admin (permission above 4) of the author's club."""
        comment = self.comments.get(arg(body, "commentId"))
        if comment is None:
            return ERROR, "Unknown comment"
        author = self.users[comment["UserId"]]
        if author is not user and not (user["Permission"] > 4 and user["ClubId"] == author["ClubId"]):
            return ERROR, "You may not delete this comment"
        del self.comments[comment["Id"]]
        return MESSAGE, True

    @route("MobileSighting/GetSightingFavorites", "GET")
    def get_sighting_favorites(self, user, body):
        favorites = [s for s in self.sightings.values() if (user["Id"], s["Id"]) in self.favorites]
        return DATA, [self.sighting_json(s, user) for s in sorted(favorites, key=lambda s: s["Updated"], reverse=True)]

    @route("MobileSighting/SetSightingFavorite")
    def set_sighting_favorite(self, user, body):
        sighting = self.sighting_or_none(body, "sightingId")
        if sighting is None:
            return ERROR, "Unknown sighting"
        (self.favorites.add if arg(body, "isFavorite") else self.favorites.discard)((user["Id"], sighting["Id"]))
        return MESSAGE, True

    # ---- MobileUser ----

    @route("MobileUser/Login", "GET")
    def login(self, user, body):
        return MESSAGE, True

    @route("MobileUser/RegisterDevice")
    def register_device(self, user, body):
        """Keeps the device (by UID) under the caller; a device belongs to one user at a time."""
        uid = arg(body, "UID")
        for other in self.users.values():
            other["Devices"].pop(uid, None)
        user["Devices"][uid] = {key: arg(body, key) for key in
                                ("CallbackAddress", "PushEnabled", "DeviceType", "AppVersion", "OSVersion", "Model")}
        return MESSAGE, True

    @route("MobileUser/UnregisterDevice")
    def unregister_device(self, user, body):
        """Turns the device's pushes off, or forgets the device when the user logs out."""
        uid = arg(arg(body, "device") or {}, "UID")
        if arg(body, "logout"):
            user["Devices"].pop(uid, None)
        elif uid in user["Devices"]:
            user["Devices"][uid]["PushEnabled"] = 0
        return MESSAGE, True

    @route("MobileUser/ChangeMobileLanguage")
    def change_mobile_language(self, user, body):
        code = arg(body, "language")
        if code not in self.app_languages:  # Type 2 false: refused without a message
            return MESSAGE, False
        user["Language"] = code
        return MESSAGE, True

    @route("MobileUser/ChangeSpeciesLanguage")
    def change_species_language(self, user, body):
        code = arg(body, "language")
        if code not in {lang["Code"] for lang in self.species_languages}:
            return MESSAGE, False
        user["SpeciesLanguage"] = code
        return MESSAGE, True

    @route("MobileUser/GetProfiles", "GET")
    def get_profiles(self, user, body):
        return DATA, [{"Id": p["Id"], "Name": p["Name"], "Active": p["Id"] == user["ActiveProfile"],
                       "Rules": [self.rule_text(rule) for rule in p["Rules"]]} for p in self.profiles.values()]

    @route("MobileUser/SetActiveProfile")
    def set_active_profile(self, user, body):
        profile_id = arg(body, "Id")
        if profile_id not in self.profiles:
            return ERROR, "Unknown profile"
        user["ActiveProfile"] = profile_id
        return MESSAGE, True

    @route("MobileUser/GetActiveMobileLanguage", "GET")
    def get_active_mobile_language(self, user, body):
        return DATA, self.app_languages[user["Language"]]

    @route("MobileUser/GetActiveSpeciesLanguage", "GET")
    def get_active_species_language(self, user, body):
        return DATA, next(lang["Name"] for lang in self.species_languages if lang["Code"] == user["SpeciesLanguage"])

    @route("MobileUser/SetPushNotification")
    def set_push_notification(self, user, body):
        kind = arg(body, "pushType")
        if kind not in range(len(PUSH_TYPES)):
            return ERROR, "Unknown push type"
        user["Push"][PUSH_TYPES[kind]] = bool(arg(body, "setting"))
        return MESSAGE, True

    @route("MobileUser/GetUserPermissionAndClubId", "GET")
    def get_user_permission_and_club_id(self, user, body):
        return MESSAGE, [user["Permission"], user["ClubId"]]

    @route("MobileUser/GetCurrentAppVersion")
    def get_current_app_version(self, user, body):
        """True while the app's version is not older than the current one for its device type."""
        current = self.app_versions.get(str(arg(body, "deviceType")))
        if current is None:
            return ERROR, "Unknown device type"
        return MESSAGE, version_key(arg(body, "currentAppVersion")) >= version_key(current)

    # ---- MobileData ----

    @route("MobileData/GetBirdList", "GET")
    def get_bird_list(self, user, body):
        return DATA, sorted((self.bird_json(bird_id, user) for bird_id in self.birds), key=lambda b: b["Name"].lower())

    @route("MobileData/GetCountries", "GET")
    def get_countries(self, user, body):
        return DATA, [{"Id": c["Id"], "Name": c["Name"], "CountryCode": c["CountryCode"]} for c in self.countries.values()]

    def region_json(self, region):
        return {"Id": region["Id"], "Name": region["Name"], "RegionCode": region["RegionCode"],
                "Custom": region["Custom"], "RegionGroupId": region.get("RegionGroupId", 0)}

    @route("MobileData/GetRegionGroups")
    def get_region_groups(self, user, body):
        country_id = int(arg(body, "CountryId", 0))
        return DATA, [self.region_json(g) for g in self.groups.values() if g["CountryId"] == country_id]

    @route("MobileData/GetRegions")
    def get_regions(self, user, body):
        """The regions of one country in one region group (CustomId is the group's Id)."""
        country_id, group_id = int(arg(body, "CountryId", 0)), int(arg(body, "CustomId", 0))
        return DATA, [self.region_json(r) for r in self.regions.values()
                      if r["CountryId"] == country_id and r["RegionGroupId"] == group_id]

    @route("MobileData/GetRegionSites")
    def get_region_sites(self, user, body):
        region_id = int(arg(body, "RegionId", 0))
        region = self.regions.get(region_id)
        if region is None or region["Custom"] != (str(arg(body, "Custom")).lower() == "true"):
            return DATA, []
        sites = []
        for site in self.sites:
            if region_id in site["RegionIds"]:
                place = self.place(site)
                sites.append({"Id": site["Id"], "Name": site["Name"], "Latitude": site["Latitude"],
                              "Longitude": site["Longitude"], "Country": place["Country"], "Region": place["Region"]})
        return DATA, sorted(sites, key=lambda s: s["Name"])

    @route("MobileData/GetMessages")
    def get_messages(self, user, body):
        """The club's messages updated since the given UTC time; UpdatedMobile goes out as local wall clock."""
        since = from_dtm(body) or datetime.min
        return MESSAGE, [{"Id": mid, "Title": m["Title"], "Sender": m["Sender"], "Message": m["Message"],
                          "UpdatedMobile": to_dtm(datetime.fromtimestamp(m["Date"].replace(tzinfo=timezone.utc).timestamp())),
                          "Deleted": (user["Id"], mid) in self.deleted, "Read": (user["Id"], mid) in self.read}
                         for mid, m in sorted(self.messages_for(user).items()) if m["Date"] >= since]

    @route("MobileData/GetAvailableSpecimenLanguages", "GET", cred=False)
    def get_available_specimen_languages(self, user, body):
        return DATA, self.species_languages

    def mark_message(self, user, body, marks):
        message_id = arg(body, "id")
        if message_id not in self.messages_for(user):
            return ERROR, "Unknown message"
        marks.add((user["Id"], message_id))
        return MESSAGE, True

    @route("MobileData/ReadMessage")
    def read_message(self, user, body):
        return self.mark_message(user, body, self.read)

    @route("MobileData/DeleteMessage")
    def delete_message(self, user, body):
        return self.mark_message(user, body, self.deleted)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def answer(self, method):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = self.path.split("?")[0]
        status, found = 200, ROUTES.get(path)
        try:
            raw = raw.decode("utf-8")
            if found is None or found[0] != method:
                status, (kind, data) = 404, (ERROR, "No such endpoint: %s %s" % (method, path))
            else:
                kind, data = self.store.call(found[1], found[2], self.headers.get("Cred"),
                                             self.headers.get("Content-Type", ""), raw)
        except ValueError as error:
            status, kind, data = 400, ERROR, "Bad request: %s" % error
        except Exception as error:
            status, kind, data = 500, ERROR, "Server error: %r" % error
        reply = json.dumps({"Type": kind, "Data": data} if data is not None else {"Type": kind},
                           ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)
        sys.stderr.write("%s %s -> Type %d%s\n" % (method, path, kind, "" if status == 200 else " (%d: %s)" % (status, data)))

    def log_message(self, *args):
        pass  # answer() logs one line per request


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        with self.tls.wrap_socket(request, server_side=True) as connection:  # handshake in the request's thread
            super().finish_request(connection, client_address)

    def handle_error(self, request, client_address):
        sys.stderr.write("connection failed: %s\n" % (sys.exc_info()[1],))


def main():
    parser = argparse.ArgumentParser(description="Stand-in sighting service (HTTPS on 127.0.0.1)")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--data", default=os.path.join(HERE, "seed.json"), help="seed file")
    options = parser.parse_args()
    with open(options.data, encoding="utf-8") as seed:
        Handler.store = Store(json.load(seed))
    server = Server(("127.0.0.1", options.port), Handler)
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    sys.stderr.write("sighting service on https://127.0.0.1:%d (seed %s)\n" % (options.port, options.data))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
