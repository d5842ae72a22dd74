/*
 * A singleton SMS shop screen: open picks a list of item indices and either shows the selection or
 * jumps straight to one item, handleInput drives a small state machine from key presses, and paint
 * draws whatever the current state needs. Picking an item loads its description, cost and message
 * count into wrapped lines for a scrollable page. Confirming moves to the sending state, where the
 * next handleInput call sends a text message, raises the item's level and, once complete, grants
 * the reward and saves. itemLevels is public and a negative value marks an item as bought. Cursor,
 * choices and wrapped text are static and shared by all calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javay.microedition.in.Connector;

public final class ItemShop {
   private static final String[] itemTitles;
   private static final String[] itemDescriptions;
   private static final String[] ownedMessages;
   /**
    * Purchase progress indexed by item number 0 to 10. A successful send increments it, and
    * completion sets it to -100 or back to 0 depending on the item.
    */
   public static byte[] itemLevels;
   public static final byte[] levelTiers;
   public static final byte[] singleSlot;
   public static final byte[] tierSlot;
   /**
    * True only while the sending state runs its send and reward steps; it is cleared before the
    * music restarts.
    */
   public static boolean purchasing;
   public static String statusText;
   public static String subtitle;
   public static int backColour;
   /**
    * Divides an item's cost into the message count shown on the page, so a cost of 4 is shown as 2
    * messages.
    */
   private static int unitDivisor;
   private static byte[] costs;
   private static ItemShop instance;
   private static String networkCode;
   private static String serviceCode;
   private static byte[] choices;
   /**
    * Holds up to 40 lines produced by wrapText; lineCount is the number filled so far.
    */
   private static char[][] wrappedLines;
   private static byte lineCount;
   private static byte visibleLines;
   private static short lineWidthLimit;
   private static byte scrollOffset;
   /**
    * Current screen: 0 selection, 1 description page, 2 already-owned notice, 3 success, 4 failed
    * send, 5 sending, 7 equip prompt, 8 the dialog after equipping.
    */
   private byte state;
   private static byte cursor;
   private static byte itemCount;
   /**
    * Zero means the shop was opened at the selection, so back keys return there; any other value
    * means it was opened for one item, and leaving makes handleInput return false.
    */
   private byte entryMode;
   private boolean needsRedraw = true;

   private ItemShop() {
   }

   public static ItemShop getInstance() {
      if(instance == null) {
         instance = new ItemShop();
      }

      return instance;
   }

   public static boolean checkSmsSupport() {
      try {
         MessageConnection connection = (MessageConnection)null;
         connection.send(null);
      } catch (Exception ex) {
         return false;
      }

      return true;
   }

   // Returns 1 when the message was sent, 0 on any failure.
   private synchronized int sendSms(String number, String text) {
      String address = (new StringBuffer()).append("sms://").append(number).toString();

      try {
         MessageConnection connection = (MessageConnection)Connector.open(address);
         TextMessage message;
         (message = (TextMessage)connection.newMessage("text")).setAddress(address);
         message.setPayloadText(text);
         connection.send(message);
         connection.close();
         return 1;
      } catch (Exception ex) {
         return 0;
      }
   }

   private static void refreshSummary() {
      String[] summary = new String[]{(new StringBuffer()).append("").append(costs[choices[cursor]]).append("").toString(), (new StringBuffer()).append("Cần gửi").append(costs[choices[cursor]] / unitDivisor).append("Tin nhắn").toString(), (new StringBuffer()).append(unitDivisor).append("(ko bao gồm phí GPRS)").toString()};
   }

   // Splits the text into lines at CR LF, LF, '$' or when the line gets wider than lineWidthLimit.
   private static void wrapText(char[] text) {
      int start = 0;
      int width = 0;

      for(int pos = 0; pos < text.length; ++pos) {
         // A CR followed by LF ends the current line, and neither character is copied into it.
         if(text[pos] == 13 && pos != text.length - 1 && text[pos + 1] == 10) {
            wrappedLines[lineCount] = new char[pos - start];

            for(int k = 0; k < wrappedLines[lineCount].length; ++k) {
               wrappedLines[lineCount][k] = text[start + k];
            }

            pos += 2;
            start = pos;
            ++lineCount;
            if(pos < text.length) {
               width = Metrics.font.charWidth(text[pos]);
            }
         } else if(text[pos] != 10 && text[pos] != 36) {
            // Any character other than LF or '$' adds its width. Crossing the limit closes the
            // line before this character, which then starts the next line with its own width.
            width += Metrics.font.charWidth(text[pos]);
            if(width > lineWidthLimit) {
               wrappedLines[lineCount] = new char[pos - start];

               for(int k = 0; k < wrappedLines[lineCount].length; ++k) {
                  wrappedLines[lineCount][k] = text[start + k];
               }

               start = pos;
               ++lineCount;
               width = Metrics.font.charWidth(text[pos]);
            }

            // The final character flushes the remaining text as the last line; this happens only
            // when that character is an ordinary one.
            if(pos == text.length - 1) {
               wrappedLines[lineCount] = new char[pos - start + 1];

               for(int k = 0; k < wrappedLines[lineCount].length; ++k) {
                  wrappedLines[lineCount][k] = text[start + k];
               }

               ++lineCount;
            }
         } else {
            // LF or '$' ends the line, and the separator is dropped.
            wrappedLines[lineCount] = new char[pos - start];

            for(int k = 0; k < wrappedLines[lineCount].length; ++k) {
               wrappedLines[lineCount][k] = text[start + k];
            }

            pos += 1;
            start = pos;
            ++lineCount;
            if(pos < text.length) {
               width = Metrics.font.charWidth(text[pos]);
            }
         }
      }

   }

   public static void resetStatus() {
      statusText = "";
      subtitle = "";
      SplashScreen.reset(1);
   }

   private void handleSelect() {
      // Items 5 to 9 go straight to equipSet when already bought, so the set can be handed out
      // again; choice 7 at level -100 calls equipSet(2). Item 4 always shows its page, and any
      // other owned item shows the owned notice instead.
      switch(choices[cursor]) {
      case 4:
         break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
         if(itemLevels[choices[cursor]] < 0) {
            this.equipSet(choices[cursor] - 5);
            return;
         }

         this.setState(1);
         return;
      default:
         if(itemLevels[choices[cursor]] < 0) {
            this.setState(2);
            return;
         }
      }

      this.setState(1);
   }

   /**
    * options holds item numbers, and selected indexes into options, not into the item table.
    */
   public final void open(byte[] options, int mode, byte selected) {
      this.entryMode = (byte)mode;
      cursor = selected;
      choices = options;
      itemCount = (byte)choices.length;
      this.needsRedraw = true;
      // Mode 0 waits on the selection; any other mode acts as if the selected entry had been
      // confirmed.
      switch(mode) {
      case 0:
         this.setState(0);
         return;
      default:
         this.handleSelect();
      }
   }

   public static int currentItem() {
      return choices[cursor];
   }

   /**
    * Returns false when the caller should close the shop and true while it stays open; needsRedraw
    * is set on every call.
    */
   public final boolean handleInput() {
      this.needsRedraw = true;
      switch(this.state) {
      case 0:
         // While a game dialog is up, only key 12304 is read, and it just dismisses the dialog.
         if(GameScreen.showDialog) {
            if(Game.keyPressed(12304)) {
               GameScreen.showDialog = false;
            }
         } else {
            if(Game.keyPressed(8)) {
               --cursor;
               // The cursor wraps: moving up from 0 lands on itemCount - 1, and moving down past
               // the end returns to 0.
               cursor = (byte)(cursor < 0?itemCount - 1:cursor);
               return true;
            }

            if(Game.keyPressed(4)) {
               ++cursor;
               cursor = (byte)(cursor >= itemCount?0:cursor);
               return true;
            }

            if(Game.keyPressed(4112)) {
               this.handleSelect();
               return true;
            }

            if(Game.keyPressed(8192)) {
               return false;
            }
         }
         break;
      case 1:
         if(Game.keyPressed(4096)) {
            // Confirming moves on to sending only once the last line is visible; with 12 lines and
            // 9 visible, scrollOffset must be at least 3.
            if(lineCount - scrollOffset <= visibleLines) {
               this.setState(5);
            }

            return true;
         }

         if(Game.keyPressed(8192)) {
            if(this.entryMode == 0) {
               this.setState(0);
            } else {
               return false;
            }

            return true;
         }

         if(Game.keyPressed(8)) {
            --scrollOffset;
            scrollOffset = (byte)(scrollOffset < 0?0:scrollOffset);
            return true;
         }

         if(Game.keyPressed(4)) {
            ++scrollOffset;
            // Scrolling down is capped at lineCount - visibleLines, or at 0 when all lines fit; 12
            // lines with 9 visible stop at 3.
            scrollOffset = (byte)(scrollOffset > lineCount - visibleLines?(lineCount - visibleLines > 0?lineCount - visibleLines:0):scrollOffset);
            return true;
         }
         break;
      case 2:
         if(Game.keyPressed(12304)) {
            if(this.entryMode == 0) {
               this.setState(0);
               return true;
            }

            return false;
         }
         break;
      case 3:
         if(Game.keyPressed(12304)) {
            if(this.entryMode == 0) {
               this.setState(0);
               return true;
            }

            return false;
         }
         break;
      case 4:
         if(Game.keyPressed(4096)) {
            this.setState(5);
            return true;
         }

         if(Game.keyPressed(8192)) {
            if(this.entryMode == 0) {
               this.setState(0);
               return true;
            }

            return false;
         }
         break;
      case 5:
         // The send and every reward step run inside this one call, which leaves the state at 1,
         // 3, 4, 7 or 8 before returning.
         purchasing = true;
         switch(choices[cursor]) {
         // Items 0 and 5 to 9 use one destination number, and items 1 to 4 and 10 use the other;
         // any other index leaves the previous networkCode in place.
         case 0:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
            networkCode = "5550";
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 10:
            networkCode = "5551";
         }

         String number = networkCode;
         // The message text is a keyword per item, and items 5 to 9 share one keyword.
         switch(choices[cursor]) {
         case 0:
            serviceCode = "SMS_KEYWORD_1";
            break;
         case 1:
            serviceCode = "SMS_KEYWORD_3";
            break;
         case 2:
            serviceCode = "SMS_KEYWORD_2";
            break;
         case 3:
            serviceCode = "SMS_KEYWORD_7";
            break;
         case 4:
            serviceCode = "SMS_KEYWORD_4";
            break;
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
            serviceCode = "SMS_KEYWORD_5";
            break;
         case 10:
            serviceCode = "SMS_KEYWORD_6";
         }

         purchase: {
            if(this.sendSms(number, serviceCode) == 1) {
               itemLevels[choices[cursor]]++;
               // An item's cost divided by itself is 1, so the first successful send already
               // raises a level of 0 to 1 and reaches the reward branch.
               if(itemLevels[choices[cursor]] < costs[choices[cursor]] / costs[choices[cursor]]) {
                  this.setState(1);
               } else {
                  // Items 0, 1, 5 to 9 and 10 are marked bought with -100 so they are not sold
                  // twice, while items 2, 3 and 4 go back to 0 and can be bought again.
                  switch(choices[cursor]) {
                  case 0:
                     itemLevels[choices[cursor]] = (byte)-100;
                     break;
                  case 1:
                     PlayerData.getInstance();
                     PlayerData.addGold(10000);
                     itemLevels[choices[cursor]] = (byte)-100;
                     break;
                  case 2:
                     itemLevels[choices[cursor]] = 0;
                     PlayerData.getInstance();
                     PlayerData.addGold(40000);
                     break;
                  case 3:
                     itemLevels[choices[cursor]] = 0;
                     PlayerData.player.restore(99999);
                     PlayerData.addLevels(3);
                     PlayerData.player.reset(0, 0, 1000);
                     break;
                  case 4:
                     itemLevels[choices[cursor]] = 0;
                     PlayerData.addLevels(5);
                     PlayerData.getInstance();
                     PlayerData.addGold(10000);
                     break;
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                     itemLevels[choices[cursor]] = (byte)-100;
                     this.equipSet(choices[cursor] - 5);
                     SaveData.getInstance();
                     SaveData.flush();
                     // Set items skip the slot save and the success screen below, because equipSet
                     // has already chosen state 7 or 8; only a flush is done.
                     break purchase;
                  case 10:
                     itemLevels[choices[cursor]] = (byte)-100;
                     PlayerData.addRage(200);
                     PlayerData.getInstance();
                     PlayerData.addGold(10000);
                  }

                  // The game is saved to "s21" for slot 0 and to "s22" for any other slot, then
                  // flushed before the success screen.
                  SaveData.getInstance().save(SaveData.currentSlot == 0?"s21":"s22");
                  SaveData.getInstance();
                  SaveData.flush();
                  this.setState(3);
               }
            } else {
               this.setState(4);
            }
         }

         purchasing = false;
         // Restarting the current track brings the music back after the send; playTrack keeps an
         // existing player and only resets its volume.
         BgmPlayer.playTrack(BgmPlayer.musicTrack);
         break;
      case 7:
         if(Game.keyPressed(4112)) {
            // Key 4112 equips every piece of the set, and key 8192 puts every piece in the bag
            // instead; either path ends in dialog state 8.
            int set = choices[cursor] - 5;

            for(byte index = 0; index < EquipmentData.equipSets[set].length; ++index) {
               PlayerData.getInstance().equip(EquipmentData.createItem(EquipmentData.equipSets[set][index][0], EquipmentData.equipSets[set][index][1], 1));
            }

            TypewriterText.getInstance().startTwoLines("Trang bị thành công!".toCharArray(), "Chú ý lưu lại".toCharArray());
            this.setState(8);
         } else if(Game.keyPressed(8192)) {
            for(byte index = 0; index < EquipmentData.equipSets[choices[cursor] - 5].length; ++index) {
               PlayerData.getInstance().addItem(EquipmentData.createItem(EquipmentData.equipSets[choices[cursor] - 5][index][0], EquipmentData.equipSets[choices[cursor] - 5][index][1], 1));
            }

            TypewriterText.getInstance().startTwoLines("Đạt được Bộ trang phục quỷ long".toCharArray(), "Chú ý lưu lại".toCharArray());
            this.setState(8);
         }
         break;
      case 8:
         if(Game.keyPressed(12304)) {
            GameScreen.showDialog = false;
            if(this.entryMode == 0) {
               this.setState(0);
               return true;
            }

            return false;
         }
      }

      return true;
   }

   // Offers to equip the set when the hero meets every level requirement, else puts it in the bag.
   private void equipSet(int set) {
      // The set table is loaded on first use.
      if(EquipmentData.equipSets == null) {
         EquipmentData.loadEquipSets();
      }

      boolean canEquip = true;

      for(byte index = 0; index < EquipmentData.equipSets[set].length; ++index) {
         // Entry 1 of each piece's item record is compared with PlayerData.level, and one piece
         // above it is enough to refuse equipping.
         if(EquipmentData.items[EquipmentData.equipSets[set][index][0]][EquipmentData.equipSets[set][index][1]][1] > PlayerData.level) {
            canEquip = false;
            break;
         }
      }

      if(canEquip) {
         this.setState(7);
      } else {
         for(byte index = 0; index < EquipmentData.equipSets[set].length; ++index) {
            PlayerData.getInstance().addItem(EquipmentData.createItem(EquipmentData.equipSets[set][index][0], EquipmentData.equipSets[set][index][1], 1));
         }

         TypewriterText.getInstance().startTwoLines("等级不足无法装备".toCharArray(), "物品已保存至背包".toCharArray());
         this.setState(8);
      }
   }

   /**
    * States -1 and 1 fall through into state 2's steps, so the summary and text are rebuilt twice;
    * loadText resets lineCount each time, so the page ends up the same. States 0 and 8 ask
    * GameScreen for a redraw, and the remaining states change only the state field.
    */
   private void setState(int newState) {
      switch(newState) {
      case -1:
      case 1:
         refreshSummary();
         this.loadText(choices[cursor]);
      case 2:
         refreshSummary();
         this.loadText(choices[cursor]);
         break;
      case 0:
         GameScreen.requestRedraw();
         break;
      case 8:
         GameScreen.requestRedraw();
      }

      this.state = (byte)newState;
   }

   /**
    * Draws on a 176 by 208 area; state 0 draws nothing here.
    */
   public final void paint(Graphics graphics) {
      switch(this.state) {
      case 0:
         break;
      case 1:
         SpriteRenderer.fillRectColor(graphics, 5127726, 0, 0, 176, 208);
         graphics.setColor(16439945);

         for(int line = 0; line < visibleLines && line < lineCount; ++line) {
            // Text is centred at x 88 with MIDP anchor 17, horizontal centre and top, one
            // lineHeight per row starting at y 30.
            graphics.drawChars(wrappedLines[scrollOffset + line], 0, wrappedLines[scrollOffset + line].length, 88, 30 + line * Metrics.lineHeight, 17);
         }

         // A scrollbar appears only when the text overflows, with thumb position and size scaled
         // by visibleLines / lineCount. With lineHeight 16, 9 visible lines, 18 lines and offset
         // 9, the thumb starts at y 102 and is 72 high.
         if(lineCount > visibleLines) {
            graphics.drawRect(160, 30, 10, Metrics.lineHeight * visibleLines - 1);
            graphics.fillRect(160, 30 + Metrics.lineHeight * scrollOffset * visibleLines / lineCount, 10, Metrics.lineHeight * visibleLines * visibleLines / lineCount);
         }

         SpriteRenderer.drawColoredText(graphics, "Theo yêu cầu", 0, 202 - Metrics.lineHeight, 20, 0xFF00);
         SpriteRenderer.drawColoredText(graphics, "Quay lại", 176, 202 - Metrics.lineHeight, 24, 0xFF00);
         return;
      case 2:
         SpriteRenderer.fillRectColor(graphics, 5127726, 0, 0, 176, 208);

         for(byte index = 0; index < ownedMessages.length; ++index) {
            SpriteRenderer.drawColoredText(graphics, ownedMessages[index], 88, 104 - Metrics.yOffset + index * 25, 65, 16439945);
         }

         SpriteRenderer.drawColoredText(graphics, "Quay lại", 2, 202 - Metrics.lineHeight, 20, 0xFF00);
         return;
      case 3:
         SpriteRenderer.fillRectColor(graphics, 5127726, 0, 0, 176, 208);
         SpriteRenderer.drawColoredText(graphics, itemTitles[choices[cursor]], 88, 96 - Metrics.yOffset - 20, 17, 16439945);
         SpriteRenderer.drawColoredText(graphics, " Thành công", 88, 96 - Metrics.yOffset, 17, 16439945);
         SpriteRenderer.drawColoredText(graphics, "Chú ý lưu lại", 88, 121 - Metrics.yOffset, 17, 16711680);
         SpriteRenderer.drawColoredText(graphics, "Quay lại", 2, 202 - Metrics.lineHeight, 20, 0xFF00);
         return;
      case 4:
         SpriteRenderer.fillRectColor(graphics, 5127726, 0, 0, 176, 208);
         SpriteRenderer.drawColoredText(graphics, "Gửi ko thành công", 88, 96 - Metrics.yOffset, 17, 16439945);
         SpriteRenderer.drawColoredText(graphics, "Có muốn gửi lại?", 88, 121 - Metrics.yOffset, 17, 16711680);
         SpriteRenderer.drawSoftKeys(graphics);
         return;
      case 5:
         SpriteRenderer.fillRectColor(graphics, 5127726, 0, 0, 176, 208);
         SpriteRenderer.drawColoredText(graphics, "Đang gửi tin", 88, 96 - Metrics.yOffset, 17, 16439945);
         return;
      case 7:
         SpriteRenderer.fillRectColor(graphics, 5127726, 0, 0, 176, 208);
         SpriteRenderer.drawColoredText(graphics, itemTitles[choices[cursor]], 88, 76 - Metrics.yOffset - Metrics.lineHeight, 17, 16439945);
         SpriteRenderer.drawColoredText(graphics, " Thành công", 88, 96 - Metrics.yOffset - Metrics.lineHeight, 17, 16439945);
         SpriteRenderer.drawColoredText(graphics, "Lập tức trang bị", 88, 96 - Metrics.yOffset, 17, 16439945);
         SpriteRenderer.drawSoftKeys(graphics);
      // State 7 falls into default and returns, so only state 8 with entry mode 0 reaches the
      // redraw flag reset below.
      default:
         return;
      case 8:
         if(this.entryMode != 0) {
            return;
         }
      }

      if(this.needsRedraw) {
         this.needsRedraw = false;
      }

   }

   private void loadText(int item) {
      lineCount = 0;
      // 148 pixels of height are left for text, so a lineHeight of 16 gives 9 visible lines.
      visibleLines = (byte)(148 / Metrics.lineHeight);
      lineWidthLimit = 126;
      scrollOffset = 0;
      StringBuffer buffer;
      (buffer = new StringBuffer("")).append(itemDescriptions[item]);
      // The page text appends the cost, the message count cost / unitDivisor and unitDivisor
      // itself; item 0 with cost 4 shows 2 messages.
      buffer.append("").append(costs[choices[cursor]]).append(",Cần gửi đi").append(costs[choices[cursor]] / unitDivisor).append("Tin nhắn").append(",").append(unitDivisor).append("(ko bao gồm phí GPRS)");
      wrapText(buffer.toString().toCharArray());
   }

   public static boolean isFirstUnlocked() {
      // Negative means item 0 was bought, matching the -100 written after its purchase.
      return itemLevels[0] < 0;
   }

   public static boolean isLastUnlocked() {
      // Negative means item 10 was bought, matching the -100 written after its purchase.
      return itemLevels[10] < 0;
   }

   static {
      itemLevels = new byte[11];
      levelTiers = new byte[]{(byte)2, (byte)1, (byte)4, (byte)5, (byte)10};
      singleSlot = new byte[]{(byte)2};
      tierSlot = new byte[]{(byte)3};
      purchasing = false;
      String[] chineseTitles = new String[]{"开启剧情", "双倍经验", "金钱礼包", "复活送等级", "连升五级 ", "龙魂套装", "武器1", "武器2", "武器3", "武器4", "怒气无限"};
      itemTitles = new String[]{"Mở toàn bộ map", "Kinh nghiệm gấp đôi", "Túi quà Ngân lượng", "Hồi sinh tặng cấp", "Thăng 5 cấp", "Nhận được Trang bị Quỷ Long", "武器1", "武器2", "武器3", "武器4", "Nhận được Nộ Khí vô hạn"};
      itemDescriptions = new String[]{"Nhận Long Nhẫn mở ra toàn bộ câu truyện (tặng 4 loại thần binh: Thánh hồn nhẫn, Tà hồn, Mũ ma hồn, Áo thần hồn)", "Gấp đôi kinh nghiệm nhận được (tặng 10.000 Ngân lượng)", "Nhất đại đại hiệp sao có thể bỏ qua? Lập tức nhận được 30.000 Ngân lượng, ngoài ra tặng 10.000 Ngân lượng tổng cộng 40.000 Ngân luợng", "Hồi Sinh tại chỗ, đồng thời tăng lên 3 cấp", "Đẳng cấp tăng lên cấp 5 (tặng thêm 10.000 Ngân lượng)", "Long Uyên có dòng máu rồng thượng cổ,trang bị bộ trang phục quỷ long(Viêm Long nhẫn,Cuồng Long,Mũ ma long, Áo ma long) hợp với ý trời,trở thành rồng đích thực", "", "", "", "", "Nộ khí vô hạn, thưởng thức cảm giác sát sinh (tặng thêm 10.000 Ngân lượng) "};
      ownedMessages = new String[]{"Chức năng này đã mở", "Ko cần mua lại"};
      unitDivisor = 2;
      backColour = 16777215;
      // Costs are looked up by item number: item 0 costs 4 and every other item costs 2.
      costs = new byte[]{4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
      wrappedLines = new char[40][];
   }
}
