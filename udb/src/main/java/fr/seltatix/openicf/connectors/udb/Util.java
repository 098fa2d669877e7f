package fr.seltatix.openicf.connectors.udb;

public class Util {

    /**
     * pattern to detect from output the krb5 management succeeded
     * 
     * 
     * @param jsonAnswer
     * @return true/false
     */
    public static Boolean isKrb5CmdSuccess(String jsonAnswer) {

	// The dot excludes newlines, so the answer must fit on one line.
	String pattern = ".*\"is_success\"\\s*:\\s*true[,}].*";
	return jsonAnswer.matches(pattern);
    }
}
