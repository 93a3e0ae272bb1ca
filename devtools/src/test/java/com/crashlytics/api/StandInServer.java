/*
 * A JUnit rule that, before each test, copies the seed file into a fresh temporary folder with
 * token_lifetime_seconds overridden and starts ApiServer with a storage folder there. After the
 * test it stops the server and deletes the folder. Tests reach the server through url(), and may
 * use the public server field for its port or storage.
 */
package com.crashlytics.api;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import stubs.apiserver.ApiServer;

/**
 * Runs the API server stand-in on a free loopback port for a test, seeded from the module's seed
 * file with the given token lifetime.
 */
public class StandInServer extends ExternalResource {
  private final TemporaryFolder _temp = new TemporaryFolder();
  private final long _tokenLifetimeSeconds;
  public ApiServer server;

  public StandInServer(long tokenLifetimeSeconds) {
    _tokenLifetimeSeconds = tokenLifetimeSeconds;
  }

  @Override
  protected void before() throws Throwable {
    _temp.create();
    JSONObject seed = (JSONObject) JSONValue.parse(new FileReader(new File("../stubs/api-server/seed.json")));
    seed.put("token_lifetime_seconds", _tokenLifetimeSeconds);
    File seedFile = _temp.newFile("seed.json");
    FileWriter out = new FileWriter(seedFile);
    seed.writeJSONString(out);
    out.close();
    // Port 0 lets the system choose a free port; url() reads the real one back through getPort.
    server = ApiServer.start(0, seedFile, _temp.newFolder("storage"));
  }

  @Override
  protected void after() {
    server.stop();
    _temp.delete();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getPort();
  }
}
