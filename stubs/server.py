#!/usr/bin/env python3
"""Stand-in for the PelneVik keyboard's own API server (ApiClient's serverUrl), which can't be had here.

Start: python3 stubs/server.py PORT   (listens on 127.0.0.1:PORT; point serverUrl at http://127.0.0.1:PORT)

It answers the calls network/ApiClient.kt makes, each worked out from the request:
- POST /device/register gives a fresh API key on every call and remembers it; every other call
  answers 401 to a missing or unknown X-API-Key. The first device registered is the owner.
- Billing stands in unpaid: the plan is always "start" with no end date, a purchase stays "pending"
  (its payment page says no payment can be taken), promo and recovery codes are unknown, dev-tier is
  refused (no master key). Nothing here turns a device PRO, so voice and styling answer 403.
- Spelling is fixed by Debian's hunspell (ru_RU, en_US). No translation or language model can be had
  here: translate, replies, templates, places and check-ai are plain stand-ins built from the text.
- One-time codes for /device/link and /device/owner-claim (standing in for the bot) are printed on
  stdout at start.
- /packs/{lang}.aiclang serves word lists read at run time from Debian's word-list packages,
  `word frequency` a line, frequency by rank (shorter words rank higher).
Debian packages it needs: hunspell hunspell-ru hunspell-en-us wngerman wfrench wspanish witalian
wportuguese wpolish wukrainian hunspell-tr.
"""
import hashlib, json, re, secrets, subprocess, sys, threading, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

PACK_SOURCES = {  # lang -> (Debian package, file); a hunspell .dic where no word list package exists
    "de": ("wngerman", "/usr/share/dict/ngerman"), "fr": ("wfrench", "/usr/share/dict/french"),
    "es": ("wspanish", "/usr/share/dict/spanish"), "it": ("witalian", "/usr/share/dict/italian"),
    "pt": ("wportuguese", "/usr/share/dict/portuguese"), "pl": ("wpolish", "/usr/share/dict/polish"),
    "tr": ("hunspell-tr", "/usr/share/hunspell/tr_TR.dic"), "uk": ("wukrainian", "/usr/share/dict/ukrainian"),
}
PACK_WORDS = 2000
PLANS = {"month": (100.0, 30), "year": (1000.0, 365)}
LANG_NAMES = {"ru": "русский", "en": "English", "de": "Deutsch", "fr": "français", "es": "español",
              "it": "italiano", "pt": "português", "pl": "polski", "tr": "Türkçe", "uk": "українська"}

lock = threading.Lock()
keys = {}            # api key -> device id
owner = {"device": None}
linked = set()       # device ids linked through the bot
templates = {}       # device id -> list of saved templates
claims = set()       # claim tokens of started purchases (never paid)
codes = {"link": {secrets.token_hex(3).upper(): False for _ in range(3)},
         "owner": {secrets.token_hex(3).upper(): False for _ in range(3)}}
packs = {}           # lang -> (body bytes, etag)


class Fail(Exception):
    def __init__(self, code, detail):
        super().__init__(detail)
        self.code, self.detail = code, detail


def words_of(text):
    return re.findall(r"[^\W\d_]+", text)


def cyrillic(text):
    return bool(re.search(r"[\u0400-\u04ff]", text))


def need_text(value, name="text"):
    if not isinstance(value, str) or not value.strip():
        raise Fail(422, f"{name} is blank")
    return value


def build_pack(lang):
    pkg, path = PACK_SOURCES[lang]
    seen, cands = set(), []
    with open(path, encoding="utf-8", errors="ignore") as f:
        for i, line in enumerate(f):
            w = line.split("/", 1)[0].strip()
            if path.endswith(".dic") and i == 0 or not (2 <= len(w) <= 12) or not w.isalpha() or w != w.lower():
                continue
            if w not in seen:
                seen.add(w)
                cands.append(w)
    step = max(1.0, len(cands) / PACK_WORDS)  # evenly across the alphabet
    picked = sorted({cands[int(i * step)] for i in range(min(PACK_WORDS, len(cands)))}, key=lambda w: (len(w), w))
    lines = [f"# {lang} word list from Debian's {pkg} ({path}); frequency by rank, shorter words first"]
    lines += [f"{w} {(len(picked) - r) * 10}" for r, w in enumerate(picked)]
    body = ("\n".join(lines) + "\n").encode("utf-8")
    return body, '"%s-%s"' % (lang, hashlib.sha1(body).hexdigest()[:16])


def hunspell(dicts, lines):
    """Hunspell's pipe mode: for each line, its misspelt words as (offset, word, first suggestion or None)."""
    try:
        out = subprocess.run(["hunspell", "-d", dicts, "-a", "-i", "utf-8"], capture_output=True, timeout=20,
                             input="".join("^" + l + "\n" for l in lines).encode("utf-8")).stdout.decode("utf-8")
    except (OSError, subprocess.TimeoutExpired) as e:
        raise Fail(502, f"hunspell unavailable: {e}")
    found, n = [[] for _ in lines], 0
    for row in out.split("\n")[1:]:  # first line is the version banner; an empty line ends each input line
        if row == "":
            n += 1
        elif row[:1] in "&#" and n < len(lines):
            head, _, sugg = row.partition(":")
            parts = head.split()
            found[n].append((int(parts[-1]) - 1, parts[1], sugg.split(",")[0].strip() or None))
    return found


def fix_spelling(text):
    lines = text.split("\n")
    found = hunspell("ru_RU,en_US", lines)  # a word either dictionary knows is right
    # Hunspell suggests only from one dictionary of a pair: ask the word's own one for the rest.
    for dic, is_ru in (("ru_RU", True), ("en_US", False)):
        ask = sorted({w for fs in found for _, w, sg in fs if sg is None and cyrillic(w) == is_ru})
        if ask:
            extra = dict(zip(ask, (f[0][2] if f else None for f in hunspell(dic, ask))))
            found = [[(o, w, sg or extra.get(w)) for o, w, sg in fs] for fs in found]
    for i, fs in enumerate(found):
        for off, word, sugg in sorted(fs, reverse=True):
            if sugg and lines[i][off:off + len(word)] == word:
                lines[i] = lines[i][:off] + sugg + lines[i][off + len(word):]
    return "\n".join(lines)


def replies_for(context):
    ws = sorted(set(words_of(context)), key=lambda w: (-len(w), w))[:2] or ["это"]
    ask = context.rstrip().endswith("?")
    if cyrillic(context):
        first = "Да, конечно." if ask else "Понял, спасибо!"
        return [first, f"Насчёт «{ws[0]}» — давай обсудим.", f"Напишу про «{ws[-1]}» чуть позже."]
    first = "Yes, sure." if ask else "Got it, thanks!"
    return [first, f"About \"{ws[0]}\" - let's talk it over.", f"I'll get back to you on \"{ws[-1]}\" later."]


def places_for(text):
    names = [w for w in words_of(text) if w[:1].isupper()] or sorted(words_of(text), key=len, reverse=True)
    options = []
    for name in list(dict.fromkeys(names))[:3]:
        h = zlib.crc32(name.lower().encode("utf-8"))
        lat, lon = round(55.60 + (h % 3000) / 10000, 5), round(37.40 + (h // 3000 % 4000) / 10000, 5)
        options.append({"name": name, "address": f"{name}, {h % 90 + 1}", "lat": lat, "lon": lon,
                        "map_url": f"geo:{lat},{lon}?q={lat},{lon}({name})"})
    return options


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, ctype="application/json; charset=utf-8", headers=()):
        data = body if isinstance(body, bytes) else (body if isinstance(body, str) else
                                                     json.dumps(body, ensure_ascii=False)).encode("utf-8")
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        if code != 304:
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", "0" if code == 304 else str(len(data)))
        self.end_headers()
        if code != 304:
            self.wfile.write(data)

    def json_body(self, raw):
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            raise Fail(400, "body is not JSON")
        if not isinstance(body, dict):
            raise Fail(400, "body must be a JSON object")
        return body

    def device(self):
        key = self.headers.get("X-API-Key", "").strip()
        with lock:
            if key not in keys:
                raise Fail(401, "missing or unknown API key")
            return keys[key]

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def handle_any(self, method):
        path = unquote(self.path.split("?", 1)[0]).rstrip("/")
        try:
            if "chunked" in self.headers.get("Transfer-Encoding", ""):
                self.close_connection = True  # body left unread: end the connection after answering
                raise Fail(411, "send a Content-Length")
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            self.route(method, path, raw)
        except Fail as f:
            self.send(f.code, {"detail": f.detail})

    def route(self, method, path, raw):
        m = re.fullmatch(r"/device/subscribe/pay/([\w-]+)", path)
        if method == "GET" and m:  # the payment page a browser opens: no key needed
            known = m.group(1) in claims
            return self.send(200 if known else 404, ("Оплата недоступна: это заглушка сервера, платежи здесь не "
                             "принимаются. / No payment can be taken: this is a stand-in server.\n") if known
                             else "Unknown purchase.\n", "text/plain; charset=utf-8")
        if method == "POST" and path == "/device/register":
            body = self.json_body(raw)
            key = "pk_" + secrets.token_hex(16)
            dev = str(body.get("device_id") or "").strip() or self.headers.get("X-Device-Id", "").strip() \
                or str(uuid.uuid4())
            with lock:
                keys[key] = dev
                owner["device"] = owner["device"] or dev
                is_owner = owner["device"] == dev
            return self.send(200, {"shadow_code": key, "api_key": key, "owner": is_owner})
        dev = self.device()
        if method == "GET":
            m = re.fullmatch(r"/packs/([a-z]+)\.aiclang", path)
            if m:
                return self.pack(m.group(1))
            m = re.fullmatch(r"/device/subscribe/claim/([\w-]+)", path)
            if m:
                if m.group(1) not in claims:
                    raise Fail(404, "unknown claim token")
                return self.send(200, {"status": "pending", "token": "", "pro_until": "", "recovery_code": ""})
            if path == "/device/status":
                return self.send(200, {"ok": True, "tier": "start", "ai_configured": True, "pro_until": "",
                                       "owner": owner["device"] == dev})
            raise Fail(404, "no such endpoint")
        if path == "/audio/transcribe" or path == "/text/stylize":
            raise Fail(403, "available on PRO only")
        body = self.json_body(raw)
        text = body.get("text")
        if path == "/device/check-ai":
            return self.send(200, {"ok": True, "tier": "start"})
        if path == "/text/fix_spelling":
            return self.send(200, {"result": fix_spelling(need_text(text))})
        if path == "/text/translate":
            lang = need_text(body.get("target_language"), "target_language").strip()
            return self.send(200, {"result": f"[{LANG_NAMES.get(lang.lower(), lang)}] {need_text(text).strip()}"})
        if path == "/text/suggest_replies":
            return self.send(200, {"replies": replies_for(need_text(body.get("context_text"), "context_text"))})
        if path == "/text/run_template":
            cmd = need_text(body.get("command"), "command").strip().lstrip("/")
            lang = str(body.get("language") or "").strip()
            return self.send(200, {"result": f"[/{cmd}{', ' + lang if lang else ''}] {need_text(text).strip()}"})
        if path == "/text/run_prompt_template":
            prompt = need_text(body.get("prompt"), "prompt").strip()
            lang = str(body.get("language") or "").strip()
            return self.send(200, {"result": f"[{lang or 'auto'}] {prompt}"})
        if path == "/device/find_places":
            return self.send(200, {"options": places_for(need_text(text))})
        if path == "/parsers/sync_templates":
            items = body.get("templates")
            if not isinstance(items, list):
                raise Fail(422, "templates must be a list")
            kept = [t for t in items if isinstance(t, dict) and str(t.get("command") or "").strip()]
            with lock:
                templates[dev] = kept
                return self.send(200, {"saved": len(kept), "owner_linked": dev in linked})
        if path in ("/device/link", "/device/owner-claim"):
            kind = "link" if path == "/device/link" else "owner"
            code = str(body.get("code") or "").strip().upper()
            with lock:
                if code not in codes[kind]:
                    raise Fail(404, "unknown code")
                if codes[kind][code]:
                    raise Fail(409, "code already used")
                codes[kind][code] = True
                if kind == "link":
                    linked.add(dev)
                    return self.send(200, {"linked": True, "username": "user_" + code.lower()})
                owner["device"] = dev
                return self.send(200, {"owner": True, "device_id": dev})
        if path == "/device/dev-tier":
            raise Fail(403, "the stand-in holds no master key")
        if path == "/device/subscribe":
            plan = str(body.get("plan") or "")
            if plan not in PLANS:
                raise Fail(400, "plan must be month or year")
            token = secrets.token_urlsafe(12)
            with lock:
                claims.add(token)
            host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
            return self.send(200, {"payment_url": f"http://{host}/device/subscribe/pay/{token}", "claim_token": token,
                                   "amount": PLANS[plan][0], "days": PLANS[plan][1], "plan": plan})
        if path in ("/device/redeem-promo", "/device/subscription/recover"):
            if not str(body.get("code") or "").strip():
                raise Fail(400, "code is blank")
            raise Fail(404, "unknown code")
        raise Fail(404, "no such endpoint")

    def pack(self, lang):
        if lang not in PACK_SOURCES:
            raise Fail(404, f"no pack for {lang}")
        if lang not in packs:  # built once, outside the lock: a second build gives the same bytes
            try:
                packs[lang] = build_pack(lang)
            except OSError as e:
                raise Fail(404, f"word list missing: {e}")
        body, etag = packs[lang]
        sent = [t.strip().removeprefix("W/") for t in self.headers.get("If-None-Match", "").split(",")]
        if etag in sent or "*" in sent:
            return self.send(304, b"", headers=[("ETag", etag)])
        self.send(200, body, "text/plain; charset=utf-8", [("ETag", etag)])


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"Stand-in keyboard API server on http://127.0.0.1:{port}", flush=True)
    print("Bot link codes (POST /device/link): " + " ".join(codes["link"]), flush=True)
    print("Owner codes (POST /device/owner-claim): " + " ".join(codes["owner"]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
