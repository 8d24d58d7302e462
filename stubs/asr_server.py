#!/usr/bin/env python3
"""STAND-IN for the speech service's servers, for tests and runs on this machine only.

The real dispatcher (DIF), recognition server (ASRF) and search pages can't be had. This one
program plays all three on one TCP port on 127.0.0.1, speaking the framing that
src/main/c/networkasr.c describes:
  DIF   answers a service request with this same address and port as the ASRF, Speex voice
        (16 kHz, quality 8) and the search URL below.
  ASRF  recognition can't be had: the n-best list is the grammar names it was sent (up to 10),
        or with none one entry telling how much voice arrived; RETURN is FAIL when no voice
        came. Service type 3 also gets info data: one VOD_ITEM per n-best entry.
        Text to speech (service type 5) is real: Debian's espeak-ng (Korean voice) speaks the
        text, resampled to 16 kHz and Speex-coded through libspeex (plain PCM with compress=0).
  HTTP  GET /search?word=W and /~demo/index.php?uquery=W answer EUC-KR XML of VOD_ITEMs made
        from the word W.
Usage: python3 stubs/asr_server.py PORT [FIELD=VALUE ...]
  each FIELD=VALUE replaces that field of the DIF answer, e.g. compress=0 or sampling_rate=8.
"""
import array, ctypes, os, socketserver, struct, subprocess, sys, tempfile, wave
from urllib.parse import urlsplit, parse_qs

CA_SVCRTE_REQ, CA_SVCRTE_RSP, CA_SVCEND_RPT = 0x0000b010, 0x1000b010, 0x2000b011
CA_INFO_RPT, CA_CONTINUE_RPT = 0x2000b012, 0x2000b014
CA_MEDIA_STREAM_REQ, CA_MEDIA_STREAM_RPT, TTS_VOICE_BODY = 0x0000b015, 0x2000b015, 45077
MAX_NBEST = 10
FRAME = 320  # samples in a 20 ms frame at 16 kHz
DIF_FIELDS = {"voice_format": "1", "sampling_rate": "16", "compress": "1", "epd": "0", "quality": "8",
              "response": "1"}


def items_xml(titles, word=""):
    items = "".join("<VOD_ITEM><CATEGORY_ID>%d</CATEGORY_ID><TITLE>%s</TITLE><SEMANTIC>%s</SEMANTIC>"
                    "</VOD_ITEM>" % (i + 1, t, word or t) for i, t in enumerate(titles))
    return "<VOD_LIST>%s</VOD_LIST>" % items


def result_text(entries):
    if not entries:
        return "<RETURN>FAIL</RETURN>"
    parts = ["<RETURN>SUCC</RETURN><NBEST>%d</NBEST>" % len(entries)]
    for i, entry in enumerate(entries, 1):
        parts.append("<NBEST_%02d><COUNT>1</COUNT><WORD_01>%s</WORD_01></NBEST_%02d>" % (i, entry, i))
    return "".join(parts)


def speak(text):
    """Korean speech for text, as 16 kHz 16-bit mono samples."""
    with tempfile.NamedTemporaryFile(suffix=".wav") as f:
        subprocess.run(["espeak-ng", "-v", "ko", "-w", f.name, text], check=True)
        with wave.open(f.name) as w:
            rate, data = w.getframerate(), array.array("h", w.readframes(w.getnframes()))
    step = rate / 16000.0
    out = array.array("h")
    for i in range(int(len(data) / step) - 1):
        pos = i * step
        j, frac = int(pos), pos - int(pos)
        out.append(int(data[j] * (1 - frac) + data[j + 1] * frac))
    return out


class SpeexEncoder:
    def __init__(self, quality=8):
        lib = self.lib = ctypes.CDLL("libspeex.so.1")
        lib.speex_lib_get_mode.restype = ctypes.c_void_p
        lib.speex_encoder_init.restype = ctypes.c_void_p
        lib.speex_encoder_init.argtypes = [ctypes.c_void_p]
        lib.speex_encoder_ctl.argtypes = [ctypes.c_void_p, ctypes.c_int, ctypes.c_void_p]
        lib.speex_encode_int.argtypes = [ctypes.c_void_p, ctypes.c_void_p, ctypes.c_void_p]
        lib.speex_encoder_destroy.argtypes = [ctypes.c_void_p]
        self.state = lib.speex_encoder_init(lib.speex_lib_get_mode(1))  # wideband
        value = ctypes.c_int(quality)
        lib.speex_encoder_ctl(self.state, 4, ctypes.byref(value))  # SPEEX_SET_QUALITY
        self.bits = ctypes.create_string_buffer(128)  # room for a SpeexBits
        lib.speex_bits_init(self.bits)

    def encode(self, samples):
        self.lib.speex_bits_reset(self.bits)
        self.lib.speex_encode_int(self.state, (ctypes.c_short * FRAME)(*samples), self.bits)
        out = ctypes.create_string_buffer(256)
        return out.raw[:self.lib.speex_bits_write(self.bits, out, 256)]

    def close(self):
        self.lib.speex_bits_destroy(self.bits)
        self.lib.speex_encoder_destroy(self.state)


class Handler(socketserver.BaseRequestHandler):
    def read(self, n):
        data = b""
        while len(data) < n:
            chunk = self.request.recv(n - len(data))
            if not chunk:
                raise EOFError
            data += chunk
        return data

    def read_message(self):
        msg_id, length = struct.unpack(">II", self.read(8))
        return msg_id, self.read(length)

    def send(self, msg_id, body=b""):
        self.request.sendall(struct.pack(">II", msg_id, len(body)) + body)

    def handle(self):
        try:
            first = self.read(4)
            if first == b"GET ":
                return self.http()
            msg_id, = struct.unpack(">I", first)
            length, = struct.unpack(">I", self.read(4))
            body = self.read(length)
            if msg_id == CA_SVCRTE_REQ:
                self.dif(body)
            elif msg_id == CA_MEDIA_STREAM_REQ:
                self.asrf(body)
        except (EOFError, ConnectionError):
            pass

    def dif(self, body):
        host, port = self.request.getsockname()[:2]
        answer = "asrf_host=%s\nasrf_port=%d\n%surl=http://%s:%d/search?word=SEARCHNAME\n" % (
            host, port, "".join("%s=%s\n" % field for field in DIF_FIELDS.items()), host, port)
        self.send(CA_SVCRTE_RSP, answer.encode())
        while self.read_message()[0] != CA_SVCEND_RPT:  # the link stays open for the session
            pass

    def asrf(self, body):
        names, frames, voice_bytes = [], 0, 0
        while True:
            kind, payload = body[:1], body[1:]
            if kind == b"T":
                names = [n for n in payload.decode("euc_kr").split("\n") if n]
                self.send(CA_CONTINUE_RPT)
            elif kind == b"V":
                pos = 0
                while pos + 2 <= len(payload):
                    size, = struct.unpack(">H", payload[pos:pos + 2])
                    pos += 2 + size
                    frames, voice_bytes = frames + 1, voice_bytes + size
            elif kind == b"E":
                service = int(dict(l.split("=") for l in payload.decode().split("\n") if "=" in l)["service"])
                entries = (names[:MAX_NBEST] or ["음성 %dms %d바이트" % (frames * 20, voice_bytes)]) if frames else []
                info = service == 3 and entries
                self.send(CA_MEDIA_STREAM_RPT, bytes([1 if info else 0, 0]) + result_text(entries).encode("euc_kr"))
                if info:
                    self.send(CA_INFO_RPT, items_xml(entries).encode("euc_kr"))
            elif kind == b"S":
                self.tts(payload.decode("euc_kr"))
            msg_id, body = self.read_message()

    def tts(self, text):
        samples = speak(text)
        frames = [samples[i:i + FRAME] for i in range(0, len(samples) - FRAME + 1, FRAME)]
        if DIF_FIELDS["compress"] == "1":
            encoder = SpeexEncoder()
            coded = [encoder.encode(frame) for frame in frames]
            encoder.close()
        else:
            coded = [frame.tobytes() for frame in frames]
        for start in range(0, max(len(coded), 1), 50):
            chunk = coded[start:start + 50]
            last = start + 50 >= len(coded)
            self.send(TTS_VOICE_BODY, bytes([last]) + b"".join(struct.pack(">H", len(c)) + c for c in chunk))

    def http(self):
        request = b"GET "
        while b"\r\n\r\n" not in request:
            request += self.request.recv(4096) or b"\r\n\r\n"
        target = request.split(b" ")[1].decode()
        query = parse_qs(urlsplit(target).query, encoding="euc_kr")
        word = (query.get("word") or query.get("uquery") or [""])[0]
        if not word:
            self.request.sendall(b"HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n")
            return
        body = ('<?xml version="1.0" encoding="EUC-KR"?>' + items_xml([word, word + " 2"], word)).encode("euc_kr")
        self.request.sendall(b"HTTP/1.0 200 OK\r\nContent-Type: text/xml; charset=EUC-KR\r\n"
                             b"Content-Length: %d\r\n\r\n" % len(body) + body)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    DIF_FIELDS.update(arg.split("=", 1) for arg in sys.argv[2:])
    server = Server(("127.0.0.1", int(sys.argv[1])), Handler)
    print("stand-in DIF/ASRF/HTTP listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
