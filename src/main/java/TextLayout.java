import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLayout {
        int lineWidth;
        int lineHeight;
        String lineText;
        String lineBuffer;
        int scrollX;
        static char currentFlag;
        private static int[] colorTable = new int[]{0x501a00, 0xff0018, 0xff7e00, 0x03b903, 0x30d0ff, 0xf354fd, 0xff00b4, 0x0000a0, 0x03b903, 0xffffff};
        char colorCode = '0';

        public final int layoutText(String text, int startPos, int maxWidth, char flag, char colorFlag) {
                StringBuffer lineBuf;
                (lineBuf = new StringBuffer(text.length() - startPos + 1)).append('\u001b');
                lineBuf.append(flag);
                lineBuf.append('\t');
                int pos = startPos;
                this.scrollX = 0;
                this.lineWidth = 0;
                this.lineBuffer = "";
                this.lineHeight = MainCanvas.lineHeight + 2;
                currentFlag = flag;

                for(; pos < text.length(); ++pos) {
                        char ch;
                        if ((ch = text.charAt(pos)) == '\033') {
                                ++pos;
                                if (pos < text.length()) {
                                        lineBuf.append('\t');
                                        lineBuf.append('\u001b');
                                        if ((ch = text.charAt(pos)) == 'a') {
                                                ch = colorFlag;
                                        }

                                        lineBuf.append(ch);
                                        lineBuf.append('\t');
                                        currentFlag = ch;
                                }
                        } else if (ch == '{') {
                                int end;
                                if ((end = text.indexOf('}', pos)) > pos) {
                                        if (end > pos + 1) {
                                                String content = text.substring(pos + 1, end);
                                                String token = null;
                                                int width = 16;
                                                int height = 16;
                                                if (content.startsWith("@")) {
                                                        ;
                                                } else {
                                                        if (content.startsWith("`")) {
                                                                Image img = (Image)MainCanvas.imageCache.get(content = content.substring(1));
                                                                if (img != null) {
                                                                        width = img.getWidth();
                                                                        height = img.getHeight();
                                                                        token = "\u0003" + content;
                                                                }
                                                        } else if (content.startsWith(".")) {
                                                                content = content.substring(1);
                                                                width = height = 24;
                                                                token = "\u0004" + content;
                                                                Sprite sprite;
                                                                if ((sprite = FrameLibrary.find(content)) != null) {
                                                                        width = sprite.width;
                                                                }
                                                        } else {
                                                                int i;
                                                                for(i = 0; i < MainCanvas.nameTable.length; ++i) {
                                                                        if (content.equals(MainCanvas.nameTable[i])) {
                                                                                token = "\u0001" + i;
                                                                                break;
                                                                        }
                                                                }

                                                                if (i >= MainCanvas.nameTable.length) {
                                                                        for(i = 0; i < MainCanvas.indexTable.length; ++i) {
                                                                                if (content.equals(MainCanvas.indexTable[i])) {
                                                                                        width = height = 10;
                                                                                        token = "\u0002" + i;
                                                                                        break;
                                                                                }
                                                                        }
                                                                }
                                                        }

                                                        if (token != null) {
                                                                if (this.lineWidth + width >= maxWidth && this.lineWidth != 0) {
                                                                        break;
                                                                }

                                                                lineBuf.append('\t');
                                                                lineBuf.append(token);
                                                                lineBuf.append('\t');
                                                                this.lineWidth += width;
                                                                if (this.lineHeight < height) {
                                                                        this.lineHeight = height;
                                                                }
                                                        }
                                                }
                                        }

                                        pos = end;
                                } else {
                                        pos = text.length();
                                }
                        } else {
                                int width;
                                if (ch == '\030') {
                                        lineBuf.append('\t');
                                        lineBuf.append(text.substring(pos));
                                        ++pos;
                                        break;
                                }

                                if (ch == '\032') {
                                        ++pos;
                                        break;
                                }

                                if ((this.lineWidth += (width = MainCanvas.font.charWidth(ch))) > maxWidth) {
                                        this.lineWidth -= width;
                                        break;
                                }

                                lineBuf.append(ch);
                        }
                }

                lineBuf.append('\t');
                this.lineBuffer = lineBuf.toString();
                return pos;
        }

        public final void drawLine(Graphics g, int color, int x, int y, boolean isScrolling) {
                x += this.scrollX;
                int start = 0;

                int end;
                while((end = this.lineBuffer.indexOf('\t', start)) >= start) {
                        if (end > start) {
                                String token;
                                char kind;
                                if ((kind = (token = this.lineBuffer.substring(start, end)).charAt(0)) == '\033') {
                                        char digit;
                                        if ((digit = token.charAt(1)) >= '0' && digit <= '9') {
                                                color = colorTable[digit - '0'];
                                        } else {
                                                color = 0;
                                        }
                                } else {
                                        Image img;
                                        if (kind == 3) {
                                                if (MainCanvas.imageCache != null && (img = (Image)MainCanvas.imageCache.get(token.substring
                                                                                                              (1))) != null) {
                                                        g.setClip(x, y, this.lineWidth, this.lineHeight);
                                                        g.drawImage(img, x, y + (this.lineHeight - img.getHeight()) / 2, 20);
                                                        x += img.getWidth();
                                                }
                                        } else if (kind == 1) {
                                                MainCanvas.instance.drawIcon(g, x, y + (this.lineHeight - 16) / 2, Integer.parseInt(token.substring
                                                                             (1)));
                                                x += 16;
                                        } else if (kind == 2) {
                                                MainCanvas.instance.drawSlot(g, x, y + (this.lineHeight - 10) / 2, Integer.parseInt(token.substring
                                                                             (1)));
                                                x += 10;
                                        } else if (kind == 4) {
                                                MainCanvas.drawLabel(g, x, y, token.substring(1));
                                                x += 24;
                                        } else {
                                                if (kind == '\030') {
                                                        break;
                                                }

                                                g.setClip(x, y, this.lineWidth, 128);
                                                g.setColor(color);
                                                g.drawString(token, x, y + (this.lineHeight - MainCanvas.lineHeight) / 2, 20);
                                                x += MainCanvas.font.stringWidth(token);
                                        }
                                }
                        }

                        start = end + 1;
                }

                if (isScrolling) {
                        if (this.scrollX < -this.lineWidth) {
                                this.scrollX = MainCanvas.screenWidth;
                        } else {
                                this.scrollX -= 8;
                        }
                } else {
                        this.scrollX = 0;
                }

        }
}
