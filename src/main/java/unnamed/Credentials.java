package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * The user's account: id, user name and password (token) of the app's web account, and the
 * body data the fitness model uses. Stored by UserProfiles. Several callers name the same
 * datum differently (user / userName / login / email ...): the constructor fills each name.
 */
public class Credentials {

	// account id
	public long id;
	public long userId;
	public long accountId;
	// user name
	public String user;
	public String userName;
	public String login;
	public String email;
	// password / token
	public String password;
	public String token;
	public String accountKey;
	// nick and avatar url
	public String nick;
	public String displayName;
	public String url;
	// body
	public Date birthDate;
	public float age;
	public int sex;
	public float weight;
	public float height;
	public boolean userOk;
	public long registrationTime;

	private float heartCoef = 0.049f;
	private float maxPulse;
	private float minPulse;
	private float vo2Max;
	private boolean sic;

	public Credentials(long id, String user, String password, String nick, String url, Date birthDate,
					   int sex, float weight, float height, boolean userOk, long registrationTime) {
		this.id = this.userId = this.accountId = id;
		this.user = this.userName = this.login = this.email = user;
		this.password = this.token = this.accountKey = password;
		this.nick = this.displayName = nick;
		this.url = url;
		this.birthDate = birthDate;
		this.age = yearsSince(birthDate);
		this.sex = sex;
		this.weight = weight;
		this.height = height;
		this.userOk = userOk;
		this.registrationTime = registrationTime;
	}

	/** Whole years from the birth date to today; 0 for a missing or future date. */
	private static float yearsSince(Date birth) {
		if (birth == null) return 0;
		Calendar b = Calendar.getInstance();
		b.setTime(birth);
		Calendar now = Calendar.getInstance();
		int years = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < b.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == b.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH))) years--;
		return Math.max(0, years);
	}

	/** A registered account (id from the server) whose login was accepted. */
	public boolean isLogged() {
		return id >= 0 && userOk && user != null && !user.isEmpty();
	}

	public float getHeartCoef() {
		return heartCoef;
	}

	public void setHeartCoef(float heartCoef) {
		this.heartCoef = heartCoef;
	}

	public float getMaxPulse() {
		return maxPulse;
	}

	public void setMaxPulse(float maxPulse) {
		this.maxPulse = maxPulse;
	}

	public float getMinPulse() {
		return minPulse;
	}

	public void setMinPulse(float minPulse) {
		this.minPulse = minPulse;
	}

	public float getVo2Max() {
		return vo2Max;
	}

	public void setVo2Max(float vo2Max) {
		this.vo2Max = vo2Max;
	}

	public boolean isSic() {
		return sic;
	}

	public void setSic(boolean sic) {
		this.sic = sic;
	}
}
