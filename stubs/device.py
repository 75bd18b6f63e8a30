#!/usr/bin/env python3
"""Stand-in for a radon monitor (Recon CRM, CRM+, RPM) or a tamper monitor (TM, Mini TM,
Mini TM-II) on a serial port. No monitor can be attached here, so this program opens a
pseudo-terminal, links its slave end to a name the program's port scan lists (/dev/ttyUSB9 by
default; needs root), and answers the monitor's serial protocol from a memory it generates
from its options: sessions of records ten minutes apart whose counts and sensor values vary
with time. Clearing, resetting and setting the clock change what later commands return; each
change is also printed, one line, on standard output.

    python3 stubs/device.py --model CRM --serial 1234 --sessions 2 --hours 12
"""
import argparse
import datetime
import math
import os
import pty
import select
import signal
import sys
import tty

CAPACITY = {"CRM": 6044, "CRM+": 6044, "RPM": 6044, "TM": 2046, "MTM": 1022, "MTM2": 4096}


def stamp(t):
    return [t.strftime("%y"), t.strftime("%m"), t.strftime("%d"), t.strftime("%H"), t.strftime("%M"), t.strftime("%S")]


class Device:
    def __init__(self, args):
        self.model = args.model
        self.serial = args.serial
        self.firmware = args.firmware or {"CRM": "1.10", "CRM+": "2.05", "RPM": "3.01", "TM": "2.1",
                                          "MTM": "3.2", "MTM2": "4.10"}[args.model]
        self.cf = (args.cf1, args.cf2)
        self.clock_offset = datetime.timedelta()
        self.tamper_flag = True
        self.download_flag = True
        self.pointer = 0
        self.tamper = args.model in ("TM", "MTM", "MTM2")
        start = datetime.datetime.now().replace(second=0, microsecond=0) - datetime.timedelta(
            hours=args.sessions * (args.hours + 2))
        self.sessions = []
        for s in range(args.sessions):
            begin = start + datetime.timedelta(hours=s * (args.hours + 2))
            self.sessions.append(self.make_session(s, begin, args.hours * 6 + 1))

    def radon_fields(self, t, i):
        """The fields after the flag and time of a radon record, for sample i at time t."""
        hours = i / 6.0
        radon = 4.0 + 2.0 * math.sin(2 * math.pi * hours / 24.0)
        ch1 = round(self.cf[0] * radon / 6.0 + (i % 3 - 1) * 0.4)
        ch2 = round(self.cf[1] * radon / 6.0 + ((i + 1) % 3 - 1) * 0.4)
        hum = 45.0 + 5.0 * math.sin(hours / 3.0)
        pres = 1013.0 + 3.0 * math.cos(hours / 5.0)
        temp = 20.0 + 2.0 * math.sin(hours / 4.0)
        moves = 1 if i % 17 == 5 else 0
        head = [str(moves), str(ch1), str(ch2), "12.10", "8.95"]
        if self.model == "RPM":
            return head + ["%.1f" % hum, "%.1f" % pres, "%.1f" % temp, "120", "650", "1",
                           str(900 + i % 40), str(300 + i % 20), str(20 + i % 5), str(8 + i % 4),
                           str(12 + i % 6), "60"]
        fields = head + ["%.1f" % (hum - 1), "%.1f" % hum, "%.1f" % (hum + 1), "%.1f" % (pres - 0.5),
                         "%.1f" % pres, "%.1f" % (pres + 0.5), "%.2f" % (temp - 0.2), "%.2f" % temp,
                         "%.2f" % (temp + 0.2), "120", "650", "1"]
        if self.model == "CRM+":
            fields += [str(round(650 + 150 * math.sin(hours / 6.0))), "%.1f" % hum, "%.2f" % temp,
                       str(30000 + i * 7 % 900), str(15000 + i * 3 % 500)]
        return fields

    def boundary(self, flag):
        fields = [flag, self.model, self.firmware] + ["0"] * 10 + [str(round(self.cf[0] * 1000)),
                                                                    str(round(self.cf[1] * 1000)), "0"]
        return fields

    def make_session(self, number, begin, samples):
        records = []
        if self.tamper:
            for i in range(samples):
                t = begin + datetime.timedelta(minutes=10 * i)
                flag = "1" if i == 0 else "2" if i == samples - 1 else "0"
                hours = i / 6.0
                temp = round(10 * (21.0 + 1.5 * math.sin(hours / 4.0)))
                pres = round(10 * (1012.0 + 2.0 * math.cos(hours / 5.0)))
                hum = round(10 * (40.0 + 4.0 * math.sin(hours / 3.0)))
                records.append([flag, str(number + 1)] + stamp(t) + [
                    "1" if i % 23 == 7 else "0", "1", str(temp), str(temp + 3), str(temp - 3),
                    str(pres), str(pres + 5), str(pres - 5), str(hum), str(hum + 10), str(hum - 10), "295"])
            return records
        records.append(self.boundary("H"))
        for i in range(samples):
            t = begin + datetime.timedelta(minutes=10 * i)
            flag = "S" if i == 0 else "E" if i == samples - 1 else "I"
            records.append([flag] + stamp(t) + self.radon_fields(t, i))
        records.append(self.boundary("Z"))
        return records

    def memory(self):
        return [r for s in self.sessions for r in s]

    def prefix(self):
        return "=DN" if self.tamper else "=DB"

    def record(self, n):
        memory = self.memory()
        self.pointer = n
        if 0 <= n < len(memory):
            return ",".join([self.prefix(), str(n)] + memory[n])
        return "%s,%d" % (self.prefix(), n)

    def session_starts(self):
        starts, n = [], 0
        for s in self.sessions:
            starts.append(n)
            n += len(s)
        return starts

    def handle(self, command):
        if command == ":RV":
            return "=RV,%s,%s" % ("TM" if self.tamper else self.model, self.firmware)
        if command == ":RS":
            return "=RS,%s" % self.serial
        if command == ":RD":
            return "=RD,%d,%d" % (len(self.sessions), len(self.memory()))
        if command == ":RC" and not self.tamper:
            return "=RC,%d,%d,%s" % (round(self.cf[0] * 1000), round(self.cf[1] * 1000), "01/15/2026")
        if command.startswith(":WT"):
            parts = [int(p) for p in command[3:].split(",")]
            device_time = datetime.datetime(2000 + parts[0], *parts[1:])
            self.clock_offset = device_time - datetime.datetime.now()
            print("clock set to %s" % device_time.isoformat(), flush=True)
            return "=WT,OK"
        if command == ":RB":
            if self.model == "MTM2" and float(self.firmware) < 4.08 and self.sessions:
                return self.record(self.session_starts()[-1])
            return self.record(0)
        if command == ":RN":
            return self.record(self.pointer + 1)
        if command.startswith(":RN"):
            return self.record(int(command[3:]))
        if command == ":CN" and self.model == "MTM2" and float(self.firmware) >= 4.08:
            table = (self.session_starts() + [0] * 16)[:16]
            return "=CN,0,%d,%s" % (len(self.sessions), ",".join(str(a) for a in table))
        if command == ":CS" and not self.tamper:
            if self.sessions:
                self.sessions.pop()
            print("sessions %d" % len(self.sessions), flush=True)
            return "=CS,OK"
        if command == ":CA" and not self.tamper:
            self.sessions = []
            print("sessions 0", flush=True)
            return "=CA,OK"
        if command == ":CT" and not self.tamper:
            self.tamper_flag = False
            print("tamper flag cleared", flush=True)
            return "=CT,OK"
        if (command == ":CM" and self.model in ("TM", "MTM")) or (command == ":CD" and self.model == "MTM2"):
            self.download_flag = False
            print("download flag cleared", flush=True)
            return "=%s,OK" % command[1:]
        return "=ER," + command[1:]


def main():
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--model", default="CRM", choices=sorted(CAPACITY))
    parser.add_argument("--serial", default="1234")
    parser.add_argument("--firmware")
    parser.add_argument("--sessions", type=int, default=2)
    parser.add_argument("--hours", type=int, default=12, help="length of each session")
    parser.add_argument("--cf1", type=float, default=6.0)
    parser.add_argument("--cf2", type=float, default=6.2)
    parser.add_argument("--link", default="/dev/ttyUSB9")
    args = parser.parse_args()

    device = Device(args)
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave), args.link)

    def stop(*_):
        if os.path.islink(args.link):
            os.remove(args.link)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("%s %s listening on %s" % (args.model, args.serial, args.link), flush=True)
    pending = b""
    while True:
        ready, _, _ = select.select([master], [], [], 1.0)
        if not ready:
            continue
        try:
            pending += os.read(master, 4096)
        except OSError:
            continue
        while b"\n" in pending:
            line, pending = pending.split(b"\n", 1)
            command = line.decode("ascii", "replace").strip()
            if command:
                os.write(master, (device.handle(command) + "\r\n").encode("ascii"))


if __name__ == "__main__":
    main()
