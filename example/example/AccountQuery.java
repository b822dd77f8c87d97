package example;

import com.obmerex.comm.MessageObj;

/**
 * The example's message: transaction Q01 asks for an account holder's name.
 */
public class AccountQuery extends MessageObj {
	private String account;
	private String name;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return "trxCode=" + trxCode + ", account=" + account + ", name=" + name;
	}
}
