/*
 * Picks an account string: empty when there are none, else the first one containing gmail (for
 * Google) or email, else the first entry.
 */
package app.support;

import android.content.Context;

import java.util.ArrayList;

public class EmailPicker {

	private ArrayList<String> accounts = new ArrayList<>();

	public EmailPicker(Context context) {
	}

	public String findAccount(String type) {
		if (accounts.size() < 1) return "";
		var keyword = type.equals("Google") ? "gmail" : "email";
		for (var s : accounts) {
			if (s.contains(keyword)) return s;
		}
		return accounts.get(0);
	}
}
