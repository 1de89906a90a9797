package com.zenlatia;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import launcher.Host;

/** The device side of the start tests: a device the server already knows, and waiting for its replies. */
class Device {
	static final String ID = "77", SECRET = "s3cret", KEY = "00112233445566778899aabbccddeeff";

	/** The server knows the device and its id and secret are stored, as after an earlier start. */
	static void registered() throws Exception {
		Host.server().addDevice(ID, SECRET, KEY, KEY, "Ann Guest");
		File dir = new File(Environment.getDataDirectory(), "data/com.zenlatia/files");
		dir.mkdirs();
		Files.write(new File(dir, "id").toPath(), ID.getBytes());
		Files.write(new File(dir, "secret").toPath(), SECRET.getBytes());
	}

	/** Runs the app until the condition holds or 10 s have passed. */
	static void waitFor(Host host, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			host.settle();
		}
	}
}
