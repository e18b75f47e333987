import org.junit.After;
import org.junit.Before;

/** A test on an emptied phone, whose MIDlet is ended when the test is over. */
abstract class PhoneTest {
	Phone phone;

	@Before
	public void wipe() throws Exception {
		// Runs before every test, so records, pos.ini and SMS from earlier tests do not carry
		// over.
		Phone.wipe();
	}

	@After
	public void end() throws Exception {
		if (phone != null) {
			phone.end();
		}
	}
}
