package com.renretor.simpleirc;

import static com.renretor.simpleirc.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 6, 7 and 9: typed lines and commands, lines from the server, and the Names screen.
 */
public class ChatTest
{
    static IrcPeer peer;

    @BeforeClass
    public static void connect() throws Exception
    {
        peer = IrcPeer.connected();
    }

    // The server's answer to our JOIN: the JOIN, a NAMES reply line for each of names, its end.
    static void join(String channel, String... names) throws Exception
    {
        peer.send(":me!m@h JOIN :" + channel);
        for(String n : names)
            peer.send(":irc.test 353 me = " + channel + " :" + n);
        peer.send(":irc.test 366 me " + channel + " :End");
        awaitLine(MainForm.statusKey, channel + " :End");
    }

    static List<String> names(String channel)
    {
        await(() -> channel.equals(main().getCurrentBufferName()), channel + " selected");
        press("Names");
        javax.microedition.lcdui.List list = await(() -> current() instanceof UserListForm ? (javax.microedition.lcdui.List)current() : null, "Names");
        assertEquals("Users on " + channel, list.getTitle());
        List<String> names = new ArrayList<>();
        for(int i = 0; i < list.size(); i++)
            names.add(list.getString(i));
        press("Back");
        await(() -> current() instanceof MainForm, "the main screen");
        return names;
    }

    @Test
    public void typedLinesGoToTheSelectedTabAndCommandsToTheServer() throws Exception
    {
        type("/join #test");
        peer.expect("JOIN #test");
        join("#test", "me");
        type("hello all");
        peer.expect("PRIVMSG #test :hello all");
        awaitLine("#test", "<me> hello all");
        type("/me waves");
        peer.expect("PRIVMSG #test :\u0001ACTION waves\u0001");
        awaitLine("#test", "* me waves");
        type("/msg bob hi there");
        peer.expect("PRIVMSG bob :hi there");
        awaitLine("bob", "<me> hi there");
        String[][] sent = {{"/quote MODE #test +i", "MODE #test +i"}, {"/quote PRIVMSG bob :hi", "PRIVMSG bob :hi"},
                {"/names", "NAMES"}, {"/whois bob", "WHOIS bob"}, {"/nick me2", "NICK me2"}, {"/part #test", "PART #test"}};
        for(String[] s : sent)
        {
            type(s[0]);
            assertEquals(s[1], peer.expect(s[1]));
        }
    }

    @Test
    public void serverLinesAreShownInTheirTabsAndCtcpIsAnswered() throws Exception
    {
        join("#chan", "me bob carol");
        peer.send(":bob!b@h PRIVMSG #chan :hi me", ":carol!c@h PRIVMSG me :psst",
                ":bob!b@h PRIVMSG #chan :\u0001ACTION dances\u0001", ":bob!b@h PRIVMSG me :\u0001VERSION\u0001");
        awaitLine("#chan", "<bob> hi me");
        awaitLine("carol", "<carol> psst");
        awaitLine("#chan", "* bob dances");
        peer.expect("NOTICE bob :\u0001VERSION SimpleIRC v1.0.9 [");
        peer.send(":bob!b@h PRIVMSG me :\u0001TIME\u0001");
        assertTrue(peer.expect("NOTICE bob :\u0001TIME ").endsWith("\u0001"));
        String[][] shown = {
            {":irc.test NOTICE me :server notice", "-irc.test- server notice"},
            {":op!o@h MODE #chan +b *!*@bad", "* op has banned *!*@bad"},
            {":op!o@h MODE #chan -b *!*@bad", "* op removes ban on *!*@bad"},
            {":op!o@h MODE #chan +m", "op has set the following modes for #chan: +m"},
            {":op!o@h TOPIC #chan :new topic", "op has changed the topic to: new topic"},
            {":irc.test 332 me #chan :the topic", "Topic for #chan is: the topic"},
            {":irc.test 333 me #chan op!o@h 1700000000", "Set by op on "},
            {":irc.test 404 me #chan :Cannot send to channel", "* #chan :Cannot send to channel"},
            {":dave!d@h JOIN :#chan", "dave (d@h) has joined #chan"},
            {":dave!d@h PART #chan :bye", "dave (d@h)  has left #chan (bye)"},
            {":bob!b@h NICK :robert", "* bob is now known as robert"},
            {":op!o@h KICK #chan robert :spam", "* op has kicked robert from #chan (spam)"},
            {":carol!c@h QUIT :Bye", "* carol has quit (Bye)"},
            {":me!m@h NICK :me2", "* You are now known as me2"}};
        for(String[] s : shown)
        {
            peer.send(s[0]);
            awaitLine("#chan", s[1]);
        }
        peer.send(":me2!m@h KICK #chan me2 :out");
        awaitLine("#chan", "* You have been kicked from #chan");
    }

    @Test
    public void timestampsWhenEnabledAndLongLinesWrapped() throws Exception
    {
        join("#wrap", "me");
        chooseYes(4);
        String words = "lorem ipsum dolor sit amet consectetur adipiscing elit sed do eiusmod tempor incididunt ut labore";
        peer.send(":bob!b@h PRIVMSG #wrap :" + words);
        await(() -> lines("#wrap").size() > 2, "a wrapped line");
        List<String> shown = lines("#wrap").subList(1, lines("#wrap").size());
        assertTrue(shown.get(0), shown.get(0).matches("\\[\\d\\d:\\d\\d\\] <bob> lorem.*"));
        assertEquals("[00:00] <bob> " + words, String.join(" ", shown).replaceFirst("^\\[\\d\\d:\\d\\d\\]", "[00:00]"));
    }

    @Test
    public void namesListsTheChannelsUsersSortedAndFollowsChanges() throws Exception
    {
        join("#names", "me @Zed bob carol", "erin dan");
        assertEquals(Arrays.asList("@Zed", "bob", "carol", "dan", "erin", "me"), names("#names"));
        peer.send(":frank!f@h JOIN #names", ":bob!b@h NICK :robert", ":carol!c@h PART #names",
                ":erin!e@h QUIT :gone", ":op!o@h KICK #names dan :x");
        awaitLine("#names", "* op has kicked dan");
        assertEquals(Arrays.asList("@Zed", "frank", "me", "robert"), names("#names"));
    }
}
