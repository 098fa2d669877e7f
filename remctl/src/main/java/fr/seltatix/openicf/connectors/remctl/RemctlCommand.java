package fr.seltatix.openicf.connectors.remctl;

import java.util.ArrayList;
import java.util.List;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;

/**
 * Command to be run through remctl
 * Handles construction of a (somewhat previously formalized) String command
 */
public class RemctlCommand {

    /**
     * Setup logging for the {@link RemctlCommand}.
     */
    protected static final Log logger = Log.getLog(RemctlCommand.class);

    /**
     * Tokens in send order: command tokens, then option tokens, then params. Each entry is sent as
     * one remctl argument.
     */
    private List<String> commandList;

    /**
     * List of commands & parameters
     * @param commands
     */
    private RemctlCommand(List<String> commands) {
        this.commandList = commands;
    }
    
    /**
     * To be used when command is sent to {@link RemctlClient}
     * @return the command tokens as an array
     */
    public String[] toArray() {
        // Returns a fresh array, so callers cannot alter the token list through it.
        return commandList.toArray(new String[commandList.size()]);
    }
    
    /**
     * 
     * @return String representation of this {@link RemctlCommand}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(String s :commandList) {
            sb.append(s+" ");
        }
        // Tokens are joined with single spaces and the trailing space is trimmed, so ["a", "b c"]
        // logs as "a b c". A token's own spaces cannot be seen in the log.
        return sb.toString().trim();
    }

    
    public static class Builder { 
    
        // command; mandatory
        private String command = null;
        // should options be appended to command (the token)
        private Boolean withOptions = false;
        // command options
        private String options = null;
        // params
        private List<String> params = new ArrayList<String>();
        
        /**
         * Init this builder with the command options
         * @param conf
         */
        public Builder(RemctlConfiguration conf) {
            // Options are read once here. Later changes to the configuration do not reach this
            // builder.
            this.options = conf.getRemctlCmdOpt();
        }

        /**
         * The command
         * @param cmd
         * @return this builder
         */
        public Builder command(String cmd) {
            this.command = cmd;
            return this;
        }
        
        /**
         * add the options (String command from Connector property) to the command string
         * @return this builder
         */
        public Builder options() {
            this.withOptions = true;
            return this;
        }
        
        /**
         * do not add the options (String command from Connector property)
         * @return this builder
         */
        public Builder nooptions() {
            this.withOptions = false;
            return this;
        }
        
        /**
         * add some parameters (null values are skipped, others are trimmed)
         * @param strings
         * @return this builder
         */
        public Builder params(String...strings) {
            if (strings != null) {
                for(String s : strings) {
                    if (s != null) {
                        // A param is trimmed but never split, so "x y" stays one argument. An
                        // empty or blank param is kept as an empty argument.
                        params.add(s.trim());
                    }
                }           
            }
            return this;
        }
        
        /**
         * Check if params contains this string. 
         * Note : Should not be used when withOptions==true because the String command options can not be seen. 
         * @param param
         * @return true if the param was added
         */
        public Boolean containsParam(String param) {
            // Params are stored trimmed, so an untrimmed argument such as " x" never matches here.
            return params.contains(param);
        }
        
        /**
         *  
         * @return {@link RemctlCommand} 
         * @throws ConnectorException if command string is not defined
         */
        public RemctlCommand build() throws ConnectorException {
            if (command == null) {
                throw new ConnectorException("REMCTL command is mandatory");
            }
            List<String> commandAsList = new ArrayList<String>();
            // first, add all tokens in command
            for (String s : command.split(" ")) {
                commandAsList.add(s);
            }
            // add options if appropriated (and if some options are defined of course)
            if (withOptions && options != null) {
                for (String s : options.split(" ")) {
                    commandAsList.add(s);
                }
            }
            // add all params
            for(String s : params) {
                commandAsList.add(s);
            }
            RemctlCommand cmd = new RemctlCommand(commandAsList);
            logger.ok("built REMCTL: "+cmd);
            return cmd;
        }
    }
}
