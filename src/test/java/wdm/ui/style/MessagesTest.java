package wdm.ui.style;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessagesTest {

	@Test
	void aKnownKeyGivesItsFrenchText() {
		// The accented text also shows that the file is read as UTF-8.
		assertEquals("Désactiver", Messages.get("LIC_DEACTIVATE"));
		assertEquals("Il reste 3 jour(s) d'essai.", String.format(Messages.get("LIC_TRIAL_LEFT"), 3));
	}

	@Test
	void anUnknownKeyGivesTheKey() {
		assertEquals("LIC_ERR_no_such_code", Messages.get("LIC_ERR_no_such_code"));
	}

	@Test
	void theDefaultIsGivenOnlyWhenThereIsNoText() {
		assertEquals("Free mode", Messages.get("NO_SUCH_KEY", "Free mode"));
		assertEquals("Mode gratuit", Messages.get("MSG_FREE_LIMIT_TITLE", "Free mode"));
	}
}
