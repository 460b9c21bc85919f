/*
 * Parses one JSON object from a character reader into nested Java collections and wraps the result
 * for typed lookups. parse reads the first non-whitespace character, and parseObject, parseEntry,
 * parseValue, parseArray, parseString and parseNumber then descend recursively. They all share the
 * current character (m_currentToken) and a one-character pushback slot (m_unreadToken). Objects
 * become insertion-ordered maps, arrays become ArrayLists, numbers become Doubles, true/false
 * become Booleans and null stays null. Every format error is reported as InvalidDataException
 * carrying the one message given at construction, and JsonObject's getters reuse that message.
 */
package agi.foundation;

import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.InvalidDataException;
import agi.foundation.compatibility.MapHelper;
import agi.foundation.compatibility.TextReaderHelper;
import agi.foundation.compatibility.annotations.Internal;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A hand-rolled json parser for our limited needs.
 */
@Deprecated
@Internal
public final class SimpleJsonParser
{
    @Nonnull
    private final BufferedReader m_reader;

    /**
     * Used as the message of every InvalidDataException thrown here and by the JsonObject built
     * from the result.
     */
    @Nonnull
    private final String m_exceptionMessage;

    /**
     * The character most recently read. Each parse method expects the caller's last getNextToken
     * call to have left the relevant character here before it asserts on it.
     */
    private char m_currentToken;

    /**
     * One-character pushback, with '\0' meaning empty. The next getNextToken call returns it
     * before reading from the stream again.
     */
    private char m_unreadToken = '\0';

    public SimpleJsonParser(@Nonnull BufferedReader reader, @Nonnull String exceptionMessage)
    {
        if (reader == null)
            throw new ArgumentNullException("reader");
        if (exceptionMessage == null)
            throw new ArgumentNullException("exceptionMessage");
        m_reader = reader;
        m_exceptionMessage = exceptionMessage;
    }

    @Nonnull
    public final JsonObject parse()
    {
        // Loads the first non-whitespace character so parseObject can require it to be '{'.
        getNextToken();
        Map<String, Object> map = parseObject();

        // Only whitespace may follow the closing brace. Any other character makes the input
        // invalid.
        while (Character.isWhitespace(TextReaderHelper.peek(m_reader)))
            TextReaderHelper.read(m_reader);
        // A peek of -1 means the stream is exhausted, so anything else after the object is extra
        // data.
        if (-1 != TextReaderHelper.peek(m_reader))
            throw new InvalidDataException(m_exceptionMessage);

        return new JsonObject(map, m_exceptionMessage);
    }

    @Nonnull
    private final Map<String, Object> parseObject()
    {
        // Callers arrive here with '{' already current. The loop reads one entry per comma, and
        // the first character that is not a comma must close the object. For example,
        // {"a":1,"b":2} runs parseEntry twice and then sees '}'.
        assertCurrentToken('{');

        Map<String, Object> retValue = new LinkedHashMap<String, Object>();
        do
            parseEntry(retValue);
        while (getNextToken() == ',');

        assertCurrentToken('}');
        return retValue;
    }

    @SuppressWarnings("boxing")
    private final void parseEntry(@Nonnull Map<String, Object> map)
    {
        // Skips whitespace after '{' or ',' so the key's opening quote can be asserted. parseValue
        // reads the value's first character itself.
        getNextToken();
        assertCurrentToken('"');
        String key = parseString();

        getNextToken();
        assertCurrentToken(':');
        Object value = parseValue();
        MapHelper.add(map, key, value);
    }

    @Nonnull
    private final String parseString()
    {
        // Starts with the opening quote current and reads raw characters, so whitespace inside the
        // string is kept. The character after a backslash is appended as is: "a\"b" yields a"b,
        // and "\n" yields n.
        StringBuilder value = new StringBuilder();
        char token = 0;
        boolean escaped;
        // The closing quote is appended before the loop test sees it, so the last character has to
        // be trimmed afterwards. An escaped quote does not close the string.
        do
        {
            token = getNextToken(false);
            escaped = token == '\\';
            if (escaped)
                token = getNextToken(false);
            value.append(token);
        }
        while (escaped || token != '"');
        value.setLength(value.length() - 1); // Remove '"'.
        return value.toString();
    }

    @Nonnull
    private final ArrayList<Object> parseArray()
    {
        // An empty array "[]" returns an empty list. For "[1, 2]", the '1' is pushed back so that
        // parseValue's own getNextToken reads it again.
        assertCurrentToken('[');
        ArrayList<Object> array = new ArrayList<Object>();
        if (getNextToken() != ']')
        {
            unreadCurrentToken();
            do
                array.add(parseValue());
                while (getNextToken() == ',');
        }
        assertCurrentToken(']');
        return array;
    }

    @SuppressWarnings("boxing")
    private final Object parseValue()
    {
        Object value = null;
        // The kind of value is chosen by its first non-whitespace character. Literal letters are
        // read without skipping whitespace, so "tr ue" fails its assertion.
        switch (getNextToken())
        {
            case '"':
                value = parseString();
                break;
            case '{':
                value = parseObject();
                break;
            case '[':
                value = parseArray();
                break;
            case 't':
                assertCurrentToken('t');
                getNextToken(false);
                assertCurrentToken('r');
                getNextToken(false);
                assertCurrentToken('u');
                getNextToken(false);
                assertCurrentToken('e');
                value = true;
                break;
            case 'f':
                assertCurrentToken('f');
                getNextToken(false);
                assertCurrentToken('a');
                getNextToken(false);
                assertCurrentToken('l');
                getNextToken(false);
                assertCurrentToken('s');
                getNextToken(false);
                assertCurrentToken('e');
                value = false;
                break;
            case 'n':
                assertCurrentToken('n');
                getNextToken(false);
                assertCurrentToken('u');
                getNextToken(false);
                assertCurrentToken('l');
                getNextToken(false);
                assertCurrentToken('l');
                value = null;
                break;
            default:
                // Only a leading '-' or a digit starts a number. Any other character, including
                // '+', is rejected.
                if (m_currentToken == '-' || Character.isDigit(m_currentToken))
                    value = parseNumber();
                else
                    throw new InvalidDataException(m_exceptionMessage);
                break;
        }
        return value;
    }

    private final double parseNumber()
    {
        // Collects the first character plus every following digit or '.'. For "-12.5," this builds
        // "-12.5" and stops at ','. A run such as "1.2.3" reaches Double.parseDouble, which throws
        // NumberFormatException.
        StringBuilder value = new StringBuilder();
        value.append(m_currentToken);
        char token = getNextToken(false);
        while (token == '.' || Character.isDigit(token))
        {
            value.append(token);
            token = getNextToken(false);
        }
        // The character that ended the number belongs to the enclosing structure, so it is pushed
        // back for the caller's next getNextToken.
        unreadCurrentToken();
        return Double.parseDouble(value.toString());
    }

    private final void unreadCurrentToken()
    {
        // There is only one slot, so a second unread before a read overwrites the first.
        m_unreadToken = m_currentToken;
    }

    private final char getNextToken()
    {
        return getNextToken(true);
    }

    private final char getNextToken(boolean skipWhitespace)
    {
        // A pushed-back whitespace character is returned only when whitespace is not being
        // skipped. Otherwise reading continues from the stream.
        if (m_unreadToken != '\0') // Have an unread token
        {
            m_currentToken = m_unreadToken;
            m_unreadToken = 0;
            // m_currentToken can either be whitespace or non-whitespace at this point.
            // If we are asked to skip whitespace and m_currentToken is whitespace then read the next token.
            // Otherwise return the unread token.
            if (!skipWhitespace || !Character.isWhitespace(m_currentToken))
                return m_currentToken;
            // else fall through
        }

        // Read tokens until one is not whitespace or getNextToken is called with skipWhitespace=false.
        int val;
        do
        {
            val = TextReaderHelper.read(m_reader);
            // Running out of input inside any construct is a format error, because every caller
            // expects more characters.
            if (-1 == val)
                throw new InvalidDataException(m_exceptionMessage);
            m_currentToken = (char)val;
        }
        while (skipWhitespace && Character.isWhitespace(m_currentToken));
        return m_currentToken;
    }

    private final void assertCurrentToken(char expectedToken)
    {
        if (expectedToken != m_currentToken)
            throw new InvalidDataException(m_exceptionMessage);
    }

    @Deprecated
    @Internal
    public static final class JsonObject
    {
        @Nonnull
        private final Map<String, Object> m_dictionary;

        @Nonnull
        private final String m_exceptionMessage;

        public JsonObject(@Nonnull Map<String, Object> dictionary, @Nonnull String exceptionMessage)
        {
            if (dictionary == null)
                throw new ArgumentNullException("dictionary");
            if (exceptionMessage == null)
                throw new ArgumentNullException("exceptionMessage");
            m_dictionary = dictionary;
            m_exceptionMessage = exceptionMessage;
        }

        @Nullable
        private final Object get(@Nonnull String name)
        {
            Object[] value = new Object[] { null };
            boolean gotValue = MapHelper.<String, Object>tryGetValue(m_dictionary, name, value);

            if (gotValue)
                return value[0];
            return null;
        }

        @Nullable
        public final JsonObject getObject(@Nonnull String name)
        {
            Object value = get(name);
            if (value == null)
                return null;

            // Nested objects are stored as the LinkedHashMap built by parseObject, so a raw Map
            // check identifies them.
            Map map = value instanceof Map ? (Map)value : null;
            if (map == null)
                throw new InvalidDataException(m_exceptionMessage);
            return new JsonObject(map, m_exceptionMessage);
        }

        @SuppressWarnings("unchecked")
        @Nullable
        public final ArrayList<Object> getArray(@Nonnull String name)
        {
            Object value = get(name);
            if (value == null)
                return null;

            ArrayList<Object> array = value instanceof ArrayList<?> ? (ArrayList<Object>)value : null;
            if (array == null)
                throw new InvalidDataException(m_exceptionMessage);
            return array;
        }

        @Nullable
        public final String getString(@Nonnull String name)
        {
            Object value = get(name);
            if (value == null)
                return null;

            String retValue = value instanceof String ? (String)value : null;
            if (retValue == null)
                throw new InvalidDataException(m_exceptionMessage);
            return retValue;
        }

        public final double getNumber(@Nonnull String name)
        {
            Object value = get(name);
            // Unlike the other getters, an absent or null value throws here, because null is not a
            // Double.
            if (!(value instanceof Double))
                throw new InvalidDataException(m_exceptionMessage);
            return (Double)value;
        }

        public final int getInteger(@Nonnull String name)
        {
            // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
            return (int)getNumber(name);
        }
    }
}
