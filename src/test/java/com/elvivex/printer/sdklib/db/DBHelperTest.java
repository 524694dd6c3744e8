/*
 * Tests DBHelper's saved-printer store under Robolectric in one pass. Printers are added, then
 * listed back in insertion order with every field kept. One is removed by giving only its id, and
 * the rest are removed together.
 */
package com.elvivex.printer.sdklib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvivex.printer.sdklib.bean.PortParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	private static PortParams params(int id, String name, String ip, int port) {
		PortParams p = new PortParams();
		p.setmDevId(id);
		p.setmDevName(name);
		p.setmPortType(PortParams.ETHERNET);
		p.setmIpAddr(ip);
		p.setmPortNumber(port);
		return p;
	}

	@Test
	public void savedPrintersAreAddedListedAndRemoved() {
		DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		// Adding null returns false, and removeAll on an empty store returns false, as it does
		// again once the store has been emptied at the end.
		assertFalse(db.add(null));
		assertFalse(db.removeAll());

		assertTrue(db.add(params(1, "front", "127.0.0.1", 9100)));
		assertTrue(db.add(params(2, "kitchen", "127.0.0.2", 9101)));
		// The two-string add stores only an id and a name, so the entry listed at index 2 has id 3
		// and a null IP address.
		db.add("3", "usb");

		ArrayList<PortParams> all = db.getAllInfos();
		assertEquals(3, all.size());
		PortParams kitchen = all.get(1);
		assertEquals(2, kitchen.getmDevId());
		assertEquals("kitchen", kitchen.getmDevName());
		assertEquals(PortParams.ETHERNET, kitchen.getmPortType());
		assertEquals("127.0.0.2", kitchen.getmIpAddr());
		assertEquals(9101, kitchen.getmPortNumber());
		assertEquals(3, all.get(2).getmDevId());
		assertEquals("usb", all.get(2).getmDevName());
		assertNull(all.get(2).getmIpAddr());

		// Only the id is set here, yet the remove succeeds and the kitchen printer moves up to
		// index 0.
		assertTrue(db.remove(params(1, null, null, 0)));
		all = db.getAllInfos();
		assertEquals(2, all.size());
		assertEquals("kitchen", all.get(0).getmDevName());

		assertTrue(db.removeAll());
		assertEquals(0, db.getAllInfos().size());
		assertFalse(db.removeAll());
	}
}
