"""Stand-ins, for the tests and the example, of two servers that can't be had here:
the LiuLi cloud on 127.0.0.1:18091 (configs from configs.json, version check against
the newest version given as the first argument) and af-system's logic endpoint on
127.0.0.1:18092 (LiuLi configs kept in memory). Usage: python3 stand_ins.py 4.2.0
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

NEWEST = sys.argv[1]
CONFIGS = json.loads((Path(__file__).parent / "configs.json").read_text())
DATABASE = {}


def version(text):
    return tuple(int(part) for part in text.split("."))


def cloud(path, body):
    if path == "/liuli/logic/getConfigByClient":
        config = CONFIGS.get("/".join((body["namespaceName"], body["environment"], body["configName"])))
        if config is None:
            return {"code": 404, "msg": "配置不存在：" + body["configName"]}
        return {"code": 200, "msg": "ok", "data": config}
    if path == "/liuli/logic/checkV4Version":
        has_update = version(body["version"]) < version(NEWEST)
        return {"code": 200, "msg": "ok", "data": {"hasUpdate": has_update, "msg": f"发现新版本 {NEWEST}，当前版本 {body['version']}"}}
    return {"code": 404, "msg": "未知路径：" + path}


def af_system(path, body):
    key = (body.get("namespaceName"), body.get("environment"), body.get("configName"))
    if path == "/logic/addLiuLiConfig":
        DATABASE[key] = body["configContent"]
        return {"code": 200, "msg": "ok", "data": {}}
    if path == "/logic/getLiuLiConfig":
        return {"code": 200, "msg": "ok", "data": {"content": DATABASE[key]} if key in DATABASE else {}}
    return {"code": 404, "msg": "未知业务逻辑：" + path}


def serve(port, answer):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
            reply = json.dumps(answer(self.path, body)).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(reply)))
            self.end_headers()
            self.wfile.write(reply)

    threading.Thread(target=ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever).start()


serve(18091, cloud)
serve(18092, af_system)
