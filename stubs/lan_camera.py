#!/usr/bin/env python3
"""STAND-IN, not part of the app: plays one LAN camera on a loopback address for the Privacy
Audit app's LAN sweep. It binds only its own 127.0.0.x address (never 0.0.0.0) and answers as a
camera would: TCP on its ports, an RTSP banner to OPTIONS on the RTSP port, its UPnP device
description over HTTP, an SSDP M-SEARCH and an mDNS query (both multicast on lo). What it says
comes from lan_camera.json beside it (or the file given as the first argument). Stops on Ctrl-C
or SIGTERM.
"""
import json, os, socket, struct, sys, threading

cfg = json.load(open(sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "lan_camera.json")))
ip = cfg["address"]
location = f"http://{ip}:{cfg['http_port']}/description.xml"


def answer_tcp(conn, port):
    with conn:
        conn.settimeout(2)
        try:
            request = conn.recv(2048).decode("latin-1")
        except OSError:
            return
        if port == cfg["rtsp_port"] and request.startswith("OPTIONS"):
            cseq = next((l.split(":", 1)[1].strip() for l in request.splitlines() if l.lower().startswith("cseq")), "1")
            conn.sendall(f"RTSP/1.0 200 OK\r\nCSeq: {cseq}\r\nServer: {cfg['rtsp_server']}\r\n"
                         "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n".encode())
        elif port == cfg["http_port"] and request.startswith("GET /description.xml"):
            body = (f"<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    f"<manufacturer>{cfg['upnp_manufacturer']}</manufacturer>"
                    f"<modelName>{cfg['upnp_model']}</modelName></device></root>").encode()
            conn.sendall(b"HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nConnection: close\r\n"
                         + f"Content-Length: {len(body)}\r\n\r\n".encode() + body)


def serve_tcp(port):
    server = socket.create_server((ip, port))
    while True:
        conn, _ = server.accept()
        threading.Thread(target=answer_tcp, args=(conn, port), daemon=True).start()


def group_socket(group, port):
    # Bound to the group address, so it hears that group alone; joined on the loopback interface.
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind((group, port))
    s.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP, socket.inet_aton(group) + socket.inet_aton(ip))
    return s


def dns_name(name):
    return b"".join(bytes([len(p)]) + p.encode() for p in name.split(".")) + b"\0"


def question_names(data):
    names, pos = [], 12
    for _ in range(struct.unpack(">H", data[4:6])[0]):
        labels = []
        while data[pos]:
            labels.append(data[pos + 1:pos + 1 + data[pos]].decode())
            pos += data[pos] + 1
        names.append(".".join(labels))
        pos += 5
    return names


def serve_mdns(reply):
    s = group_socket("224.0.0.251", 5353)
    ours = {"_services._dns-sd._udp.local", cfg["mdns_service"], cfg["hostname"]}
    while True:
        data, sender = s.recvfrom(9000)
        try:
            if data[2] & 0x80 or not ours & set(question_names(data)):
                continue
        except (IndexError, UnicodeDecodeError):
            continue
        ptr = dns_name(cfg["mdns_service"])
        records = (dns_name("_services._dns-sd._udp.local") + struct.pack(">HHIH", 12, 1, 120, len(ptr)) + ptr
                   + dns_name(cfg["hostname"]) + struct.pack(">HHIH", 1, 0x8001, 120, 4) + socket.inet_aton(ip))
        reply.sendto(struct.pack(">HHHHHH", 0, 0x8400, 0, 2, 0, 0) + records, sender)


def serve_ssdp(reply):
    s = group_socket("239.255.255.250", 1900)
    while True:
        data, sender = s.recvfrom(9000)
        if not data.startswith(b"M-SEARCH"):
            continue
        reply.sendto((f"HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nLOCATION: {location}\r\n"
                      f"SERVER: {cfg['ssdp_server']}\r\nST: {cfg['ssdp_st']}\r\nUSN: {cfg['ssdp_usn']}\r\n\r\n").encode(), sender)


reply = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
reply.bind((ip, 0))
for port in cfg["ports"]:
    threading.Thread(target=serve_tcp, args=(port,), daemon=True).start()
threading.Thread(target=serve_mdns, args=(reply,), daemon=True).start()
threading.Thread(target=serve_ssdp, args=(reply,), daemon=True).start()
print(f"stand-in camera on {ip}: ports {cfg['ports']}, mDNS and SSDP on lo", flush=True)
try:
    threading.Event().wait()
except KeyboardInterrupt:
    pass
