#!/usr/bin/env python3
# Answers eapol_test's GTC prompts through its control interface (eapol_test -W -T<dir>), one answer
# per prompt in the order given: python3 gtc-answers.py <dir>/test <answer>... (prints each request).
import os, re, socket, sys, time

ctrl, answers = sys.argv[1], sys.argv[2:]
for _ in range(100):
    if os.path.exists(ctrl):
        break
    time.sleep(0.1)
local = "/tmp/gtc-answers-%d" % os.getpid()
s = socket.socket(socket.AF_UNIX, socket.SOCK_DGRAM)
s.bind(local)
try:
    s.connect(ctrl)
    s.settimeout(30)
    s.send(b"ATTACH")
    while answers:
        msg = s.recv(4096).decode(errors="replace")
        m = re.search(r"CTRL-REQ-(OTP|PASSWORD)-(\d+):(.*)", msg)
        if m:
            print(m.group(0), flush=True)
            s.send(("CTRL-RSP-%s-%s:%s" % (m.group(1), m.group(2), answers.pop(0))).encode())
finally:
    os.unlink(local)
