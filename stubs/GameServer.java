/*
 * Stand-in for the game server (not the real one): a small Java SE server on loopback that
 * answers the client's commands so the game can be played against it. It speaks NetThread's
 * wire form, keeps accounts, roles and positions in memory, builds its maps with blank tiles,
 * and plays simple combat rounds computed from what the client chose.
 *
 * usage: java stubs/GameServer.java [port]      (port 7070 by default, as in the client's data)
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class GameServer implements Runnable {
    static final class Role { String code, name; Role(String c, String n) { code = c; name = n; } }
    static final class Account { String password; List<Role> roles = new ArrayList<>(); }
    /** A fighter: id, side (0 the player's), hp, mp. */
    static final class Fighter { int id, side, hp, mp; String name, sprite; Fighter(int i, int s, String n, String sp, int h, int m) { id = i; side = s; name = n; sprite = sp; hp = h; mp = m; } }

    final ServerSocket socket;
    final Map<String, Account> accounts = new HashMap<>();
    volatile boolean closed;
    /** every command received, for a look at what the client sent */
    final List<String> received = new ArrayList<>();

    GameServer(int port) throws IOException {
        socket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    }

    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer(port);
        Thread thread = new Thread(server, "game server");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 7070);
        System.out.println("game server stand-in on 127.0.0.1:" + server.socket.getLocalPort());
        server.run();
    }

    public void close() throws IOException {
        closed = true;
        socket.close();
    }

    public void run() {
        while (!closed) {
            try {
                Socket client = socket.accept();
                Thread thread = new Thread(() -> new Session(client).serve(), "session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    synchronized void note(String command) {
        received.add(command);
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** One client connection, kept open for the session. */
    final class Session {
        final Socket client;
        DataOutputStream out;
        Account account;
        String scene = "aa01";
        int playerX = 4, playerY = 4;
        List<Fighter> fighters;
        String pending;
        boolean pet, auto, ended;
        int returnX, returnY;
        int turn, time = 1000;
        final List<String> mapsHeld = new ArrayList<>();

        Session(Socket client) {
            this.client = client;
        }

        void serve() {
            try (Socket s = client) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                out = new DataOutputStream(s.getOutputStream());
                int headers = in.readShort();
                for (int i = 0; i < headers; i++)
                    in.readUTF();
                while (!closed) {
                    // a player's turn lasts as long as the client's countdown (25 steps of 7 frames
                    // of 50 ms, about 9 s) and a second more; then the round is played without the missing choices
                    s.setSoTimeout(fighters != null && !auto && !ended ? 10000 : 0);
                    try {
                        in.readUTF();
                    } catch (SocketTimeoutException e) {
                        round(pending, null);
                        pending = null;
                        out.flush();
                        continue;
                    }
                    s.setSoTimeout(0);
                    in.readInt();
                    int n = in.readShort();
                    for (int i = 0; i < n; i++) {
                        String command = in.readUTF();
                        note(command);
                        for (String line : command.split("\n"))
                            handle(line);
                    }
                    out.flush();
                }
            } catch (IOException e) {
                // the client went away
            }
        }

        void text(String text) throws IOException {
            out.writeByte(0);
            out.writeUTF(text);
        }

        void packet(byte[] body) throws IOException {
            out.writeByte(1);
            out.writeShort(body.length);
            out.write(body);
        }

        void handle(String c) throws IOException {
            if (c.equals("new") || c.endsWith("\036ds")) {
                login(c);
            } else if (c.startsWith("#maps 61")) {
                mapsHeld.clear();
                for (String key : c.substring(8).trim().split(","))
                    if (!key.isEmpty())
                        mapsHeld.add(key);
            } else if (c.equals("#chs")) {
                roles();
            } else if (c.startsWith("<create>")) {
                int colon = c.indexOf(':');
                if (account.roles.size() < 3)
                    account.roles.add(new Role(c.substring(8, colon), c.substring(colon + 1)));
                roles();
            } else if (c.startsWith("del ")) {
                int index = Integer.parseInt(c.substring(4)) - 1;
                if (index >= 0 && index < account.roles.size())
                    account.roles.remove(index);
                roles();
            } else if (c.startsWith("sel ")) {
                text("<cid " + Integer.toHexString(System.identityHashCode(this)));
                enter("aa01", 4, 4);
            } else if (c.startsWith("#map 61 ")) {
                byte[] map = buildMap(c.substring(8));
                out.writeByte(2);
                out.writeUTF(c.substring(8));
                out.writeInt(map.length);
                out.write(map);
            } else if (c.startsWith("o 1 ")) {
                talk(Integer.parseInt(c.substring(4)));
            } else if (c.startsWith("t l ")) {
                event(Integer.parseInt(c.substring(4)));
            } else if (c.startsWith("storyend") || c.equals("5")) {
                text("<r>cnt");
            } else if (c.startsWith("cache ")) {
                String key = c.substring(6);
                out.writeByte(3);
                out.writeUTF(key);
                out.writeUTF(cached(key));
            } else if (c.startsWith("fight ")) {
                combat(Integer.parseInt(c.substring(6)));
            } else if (c.startsWith("\026xxim")) {
                chat(c.substring(3));
            } else if (fighters != null) {
                fightCommand(c);
            }
        }

        void login(String auth) throws IOException {
            if (auth.equals("new")) {
                account = new Account();
            } else {
                String user = auth.substring(0, auth.indexOf('\037'));
                String password = auth.substring(auth.indexOf('\037') + 1, auth.length() - 3);
                synchronized (accounts) {
                    account = accounts.get(user);
                    if (account == null) {
                        account = new Account();
                        account.password = password;
                        accounts.put(user, account);
                    }
                }
                if (!password.equals(account.password)) {
                    account = null;
                    text("<pmg>登录\035密码错误。");
                }
            }
        }

        void roles() throws IOException {
            if (account == null)
                return;
            if (account.roles.isEmpty()) {
                text("<r>create");
                return;
            }
            StringBuilder list = new StringBuilder("<r>charset ");
            for (int i = 0; i < account.roles.size(); i++) {
                Role role = account.roles.get(i);
                list.append(i == 0 ? "" : "|").append("[").append(i + 1).append("]").append(role.code).append(":").append(role.name);
            }
            text(list.toString());
        }

        /** The scene packet, its walkers, then "<r>walk" for the player (walker 1). */
        void enter(String name, int x, int y) throws IOException {
            scene = name;
            playerX = x;
            playerY = y;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(1);
            writeString(body, name);
            body.write(0);
            body.write(0);
            packet(body.toByteArray());
            ByteArrayOutputStream walkers = new ByteArrayOutputStream();
            walkers.write(4);
            Role role = account.roles.isEmpty() ? new Role("53", "玩家") : account.roles.get(0);
            walker(walkers, role.name, Integer.parseInt(role.code), 0, 1, x, y);
            if (name.equals("aa01")) {
                walker(walkers, "村长", 60, 0, 1001, 8, 4);
                walker(walkers, "海盗", 70, 0, 1002, 8, 8);
                walker(walkers, "路人", 61, 0, 1003, 2, 8);
            }
            packet(walkers.toByteArray());
            if (name.equals("aa01"))
                text("<r>npc 1003:<pmg>路人\035今天天气不错。");
            text("<r>walk 1");
        }

        void walker(ByteArrayOutputStream out, String name, int sprite, int facing, int id, int x, int y) throws IOException {
            writeString(out, name);
            for (int value : new int[] {sprite, facing, id, x, y})
                writeInt(out, value);
        }

        void talk(int npc) throws IOException {
            if (npc == 1001)
                text("<pmg>村长\035欢迎来到本村。东边的海盗很凶，要小心。");
            else if (npc == 1002)
                text("<pmg(c:[fight 1002]战斗|[\033 ]离开)>海盗\035要打一架吗？");
            else
                text("<pmg>……\035对方没有理你。");
            text("<r>cnt");
        }

        void event(int event) throws IOException {
            if (event == 2001)
                enter("bb01", 2, 2);
            else if (event == 2002)
                enter("aa01", 4, 9);
            else if (event == 1001)
                for (String line : new String[] {"<a>s 100 <pmg>旁白\035一个路人走了过来。", "<a>c 路人甲 61 0 500 2 3",
                        "<a>m 500 5555", "<a>w 12", "<a>f 6 8 4", "<a>k 6", "<a>d 500", "<a>s 0 他又走了。"})
                    text(line);
            else
                text("<r>cnt");
        }

        String cached(String key) {
            if (key.equals("1"))
                return "<menu(g:a)>主菜单|[\033<imshow]私聊记录|[\034xy_flist]好友列表|[fight 0]练习战斗";
            if (key.equals("0") || key.matches("\\d"))
                return "<menu(g:a)>快捷菜单|[fight 0]练习战斗|[\033<imshow]私聊记录";
            if (key.equals("xy_flist"))
                return "<menu(g:a)(x:\026xxim )>好友列表|[2001 say 你好]小明|[2002 say 你好]小红";
            return "<msg>快捷键" + key;
        }

        void chat(String c) throws IOException {
            String id = c.substring(c.indexOf(' ') + 1, c.indexOf(' ', c.indexOf(' ') + 1));
            String name = id.equals("2001") ? "小明" : id.equals("2002") ? "小红" : "玩家" + id;
            if (c.startsWith("imAcc ")) {
                if (c.endsWith(" info"))
                    text("<pmg>交友信息\035" + name + "，十八岁，喜欢航海。");
                else if (c.endsWith(" photo"))
                    text("<pmg>交友相册\035" + name + "还没有上传照片。");
                else if (c.endsWith(" fnd"))
                    text("<pmg>加为好友\035已将" + name + "加为好友。");
            } else {
                String said = c.substring(c.indexOf(" say ") + 5);
                text("<imold(im:" + (time++) + "\035" + id + "\035" + name + "\035好友)>" + name + "说：你说“" + said + "”？");
            }
        }

        void combat(int npc) throws IOException {
            fighters = new ArrayList<>();
            Role role = account.roles.isEmpty() ? new Role("53", "玩家") : account.roles.get(0);
            fighters.add(new Fighter(1, 0, ":" + role.name, role.code, 100, 50));
            pet = npc != 0;
            returnX = pet ? 8 : playerX;
            returnY = pet ? 9 : playerY;
            if (pet)
                fighters.add(new Fighter(2, 0, "副官", "61", 100, 30));
            fighters.add(new Fighter(11, 1, npc == 0 ? "木人" : "海盗", "70", npc == 0 ? 100 : 60, 0));
            ended = false;
            pending = null;
            text("<r>combat 1");
            for (Fighter f : fighters) {
                int slot = f.side == 0 ? f.id : f.id - 10;
                text("<r>person " + f.side + "2" + slot + "  " + f.name + "," + f.sprite + "," + f.id + "," + f.hp + "," + f.mp + ",0");
            }
            text(pet ? "<r>skill <menu(g:b)>技能|[useskill 1]火球" : "<r>skill");
            text(pet ? "<r>item <menu(g:b)>行囊|[useitem 1]药水" : "<r>item");
            text("<r>ownpet" + (pet ? 1 : 0));
            text(pet ? "<r>pets<menu(g:b)>副官技能|[petskill 1]撕咬" : "<r>pets");
            text("<r>fight");
        }

        Fighter fighter(int id) {
            for (Fighter f : fighters)
                if (f.id == id)
                    return f;
            return fighters.get(0);
        }

        void fightCommand(String c) throws IOException {
            if (c.equals("useskill 1")) {
                text("<r>select1 fire");
            } else if (c.equals("useitem 1")) {
                text("<r>select0 use 1");
            } else if (c.equals("petskill 1")) {
                text("<r>select1 petb");
            } else if (c.equals("f9")) {
                auto = !auto;
                text("<r>auto " + (auto ? 1 : 0));
                if (auto && pending == null)
                    round("attack 11", null);
                else
                    text("<r>cnt");
            } else if (c.equals("eft")) {
                if (ended) {
                    fighters = null;
                    if (auto)
                        text("<r>auto 0");
                    auto = false;
                    enter(scene, returnX, returnY);
                } else if (auto)
                    round("attack 11", null);
            } else if (c.startsWith("attack ") || c.startsWith("fire ") || c.startsWith("use 1 ") || c.equals("escape")) {
                if (pet)
                    pending = c;
                else
                    round(c, null);
            } else if (c.startsWith("peta ") || c.startsWith("petb ") || c.equals("pete")) {
                round(pending == null ? "attack 11" : pending, c);
                pending = null;
            }
        }

        /** One round: the player's action (none when null), the assistant's, then the enemy's answer. */
        void round(String action, String petAction) throws IOException {
            Fighter player = fighter(1), enemy = fighter(11);
            if ("escape".equals(action)) {
                text("<r>act3,0,1,-1,run");
                ended = true;
                text("<r>endfight");
                text("<r>act9,8");
                return;
            }
            int delay = 0;
            if (action == null) {
                // the player let the turn pass
            } else if (action.startsWith("use 1 ")) {
                Fighter target = fighter(Integer.parseInt(action.substring(6)));
                target.hp = Math.min(100, target.hp + 30);
                text("<r>act0,0," + target.id + ",,+30,药水,cure");
                text("<r>lm " + target.id + "," + target.hp + "," + target.mp);
            } else {
                boolean fire = action.startsWith("fire ");
                Fighter target = fighter(Integer.parseInt(action.substring(action.indexOf(' ') + 1)));
                int damage = fire ? 40 : 35;
                target.hp = Math.max(0, target.hp - damage);
                if (fire) {
                    player.mp = Math.max(0, player.mp - 10);
                    text("<r>act3,0,1," + target.id + ",fire,火球");
                } else
                    text("<r>act1,0,1," + target.id);
                text("<r>act0,5," + target.id + ",-" + damage + ",,,hit");
                text("<r>lm " + target.id + "," + target.hp + "," + target.mp);
                text("<r>lm 1," + player.hp + "," + player.mp);
            }
            delay = 10;
            if (petAction != null && !petAction.equals("pete") && enemy.hp > 0) {
                enemy.hp = Math.max(0, enemy.hp - 15);
                text("<r>act1," + delay + ",2,11");
                text("<r>act0," + (delay + 5) + ",11,-15,,,hit");
                text("<r>lm 11," + enemy.hp + ",0");
                delay += 10;
            } else if ("pete".equals(petAction)) {
                text("<r>act4," + delay + ",2");
            }
            if (enemy.hp <= 0) {
                ended = true;
                text("<r>act7," + delay + ",胜利");
                text("<r>endfight");
            } else {
                player.hp = Math.max(1, player.hp - 10);
                text("<r>act1," + delay + ",11,1");
                text("<r>act0," + (delay + 5) + ",1,-10,,,hit");
                text("<r>lm 1," + player.hp + "," + player.mp);
                delay += 10;
            }
            text("<r>act9," + (delay + 6));
        }
    }

    /** A string as TileMap.readString reads it: length + 128 (text and its 0 end), text, 0. */
    static void writeString(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length + 1 + 128);
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }

    /** A number as TileMap.readInt reads it: one byte below 127, else 127 and two bytes. */
    static void writeInt(ByteArrayOutputStream out, int value) {
        if (value >= 0 && value < 127) {
            out.write(value);
        } else {
            out.write(127);
            out.write(value & 0xff);
            out.write(value >> 8 & 0xff);
        }
    }

    /**
     * A map in the layout TileMap.loadMap reads: a 20-byte header, 4 bytes a cell, then the tile
     * set table, the event table and two blank tile sets (8x8, one frame); key "aasj" or "bbsj".
     */
    static byte[] buildMap(String key) throws IOException {
        boolean first = key.startsWith("aa");
        int width = first ? 20 : 10, height = first ? 16 : 10;
        int[][] events = first ? new int[][] {{4, 7, 2001}, {6, 2, 1001}} : new int[][] {{2, 5, 2002}};
        byte[][] sets = {tileSet(0x3c8c3c), tileSet(0xc08040)};
        int cells = 20, setTable = cells + width * height * 4, eventTable = setTable + 8, data = eventTable + events.length * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] header = {0, 0, 2, 0, setTable & 0xff, setTable >> 8, 0, 0, setTable & 0xff, setTable >> 8, 0, 0, 0, 0,
                events.length, 0, eventTable & 0xff, eventTable >> 8, width, height};
        for (int b : header)
            out.write(b);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                boolean event = false;
                for (int[] e : events)
                    event |= e[0] == x && e[1] == y;
                out.write(event ? 1 : 0);
                out.write(0);
                out.write(255);
                out.write(0);
            }
        int offset = data;
        for (byte[] set : sets) {
            out.write(offset & 0xff);
            out.write(offset >> 8);
            out.write(set.length & 0xff);
            out.write(set.length >> 8);
            offset += set.length;
        }
        for (int[] e : events) {
            out.write(e[0]);
            out.write(e[1]);
            out.write(e[2] & 0xff);
            out.write(e[2] >> 8);
        }
        for (byte[] set : sets)
            out.write(set);
        return out.toByteArray();
    }

    static byte[] tileSet(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(new byte[20]);
        out.write(png.toByteArray());
        return out.toByteArray();
    }
}
