package com.meltedex.worker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

class ShellExecutor {

    /**
     * Executes a UNIX command.
     *
     * @param cmd command to be executed
     * @return output lines of the command, or null if it could not be started
     */
    ArrayList<String> execute(SHELL_CMD cmd) {

        ArrayList<String> lines = new ArrayList<String>();
        Process process;
        try {
            // exec runs the array directly with no shell, so each element is one argument.
            process = Runtime.getRuntime().exec(cmd.shellCommand);
        } catch (Exception e) {
            return null;
        }

        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

        // Grab the results
        try {
            String line;
            // Reads stdout until end of stream. stderr is never read.
            while ((line = bufferedReader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        process.destroy();
        return lines;
    }

    enum SHELL_CMD {
        check_su_binary(new String[]{"/system/xbin/which", "su"});

        String[] shellCommand;

        SHELL_CMD(String[] shellCommand) {
            this.shellCommand = shellCommand;
        }
    }

}
