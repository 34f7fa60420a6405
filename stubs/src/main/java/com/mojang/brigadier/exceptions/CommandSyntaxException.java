// Stand-in for Brigadier's CommandSyntaxException: a parse or execution error with the input and cursor.
package com.mojang.brigadier.exceptions;

/**
 * Built from plain strings, not Brigadier's type and Message, and never keeps a stack trace.
 */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() { return super.getMessage(); }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    @Override public String getMessage() {
        if (input == null || cursor < 0) return super.getMessage();
        int c = Math.min(cursor, input.length());
        String shown = c > 10 ? "..." + input.substring(c - 10, c) : input.substring(0, c);
        return super.getMessage() + " at position " + c + ": " + shown + "<--[HERE]";
    }
}
