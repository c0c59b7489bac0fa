import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class BattleshipCanvas extends Canvas implements Runnable, PlayerListener {
   public static int alphaLevel = 128;
   public static int selectedIndex = -1;
   public static int animationFrame = 0;
   public static final int[] speedPattern = new int[]{8, 8, 7, 7, 10};
   public static final int[] speedOffsets = new int[]{-5, -3, -2, -4, -4};
   public static final int[] speedLimits = new int[]{12, 10, 8, 6, 4};
   public static int screenState;
   public static long lastTickTime = 0L;
   public static int subState;
   public static int previousScreen;
   public static int turnIndex;
   public static final int[] shipLengths = new int[]{2, 3, 3, 4, 5};
   public static int shotCount = 0;
   public static int playerHits = 0;
   public static int playerMisses = 0;
   public static int enemyHits = 0;
   public static int enemyMisses = 0;
   public static int cursorRow = 0;
   public static int cursorColumn = 1;
   public static int enemyCursorRow = 0;
   public static int opponentShotCount = 0;
   public static int enemyCursorColumn = 0;
   public static int selectedShip = 0;
   public static int shipsPlaced = 0;
   public static int enemyShipsPlaced = 0;
   public static int roundNumber = 0;
   public static int shotsPerTurn = 1;
   public static int shotsTaken = 0;
   public static short enemyShipsLeft;
   public static short playerShipsLeft;
   public static Image offscreenImage;
   public static Graphics offscreenGraphics;
   public static int[] playerShipRows;
   public static int[] playerShipColumns;
   public static int[] playerShipHits;
   public static boolean[] playerShipVertical;
   public static int[] enemyShipRows;
   public static int[] enemyShipColumns;
   public static int[] enemyShipHits;
   public static boolean[] enemyShipVertical;
   public static short[][] playerBoard = new short[10][10];
   public static short[][] enemyBoard = new short[10][10];
   public static int[] playerHitRows = new int[17];
   public static int[] playerHitColumns = new int[17];
   public static int playerHitCount = 0;
   public static int[] enemyHitRows = new int[17];
   public static int[] enemyHitColumns = new int[17];
   public static int enemyHitCount = 0;
   public static String[] messageLines = new String[5];
   public static int pressedKeys = 0;
   public static boolean soundEnabled = false;
   public static int menuState = 0;
   public static int menuSelection = 0;
   public static int playerNameIndex = 0;
   public static int opponentNameIndex = 0;
   public static boolean resumeAvailable = false;
   public static int[] salvoRows = new int[6];
   public static int[] salvoColumns = new int[6];
   public static boolean salvoMode = true;
   public static String playerName;
   public static String opponentName;
   public static StringBuffer nameBuffer = new StringBuffer(8);
   public static int nameCursor = 0;
   public static String[][] menuTexts = new String[][]{new String[7], new String[1], new String[4], new String[3], new String[2], new String[5]};
   public static String[] texts = new String[54];
   public static boolean leavingGame = false;
   public static boolean salvoLocked = false;
   public static String[] menuItems;
   public static boolean duplicateNameChosen = false;
   public static int selectedSlot = 0;
   public static boolean openedFromGame = false;
   public static boolean twoPlayer = false;
   public static int namingPlayer = 0;
   public static int salvoShotsLeft;
   public static int salvoShotIndex;
   public static int currentLevel = 0;
   public static boolean salvoLevelsSaved = false;
   public static boolean classicLevelsSaved = false;
   public static boolean salvoGameSaved = false;
   public static boolean classicGameSaved = false;
   public static boolean salvoDuelSaved = false;
   public static boolean classicDuelSaved = false;
   public static boolean optionsSaved = false;
   public static boolean loadRequested = false;
   public static RecordStore recordStore = null;
   public static boolean saving = false;
   public static int saveProgressCount = 0;
   public static int saveProgressTotal = 100;
   public static int saveKind = 0;
   public static int readRecordId = 1;
   public static int maxClassicLevel = 0;
   public static int maxSalvoLevel = 0;
   public static short[][] aiBoard = new short[10][10];
   public static short[][] recordBoard = new short[10][10];
   public static boolean aiHunting = true;
   public static int saveProgress = 0;
   public static boolean lockedMessageShown = false;

   private static void handleMenuInput() {
      int nextKeys;
      // 0x2000 / 0x8000 / 0x100: select, 4 / 0x80: up, 8 / 0x200: down, 0x4000: back
      if ((pressedKeys & 0x2000) == 0 && (pressedKeys & 0x8000) == 0 && (pressedKeys & 0x100) == 0) {
         if ((pressedKeys & 4) == 0 && (pressedKeys & 0x80) == 0) {
            if ((pressedKeys & 8) == 0 && (pressedKeys & 0x200) == 0) {
               if ((pressedKeys & 0x4000) == 0 || menuState == 0 || screenState == 13) {
                  return;
               }

               if (openedFromGame) {
                  if (menuState == 5) {
                     menuState = 3;
                  } else {
                     openedFromGame = false;
                     menuState = 0;
                     setMessages("", texts[3]);
                  }

                  subState = 6;
               } else {
                  switch (menuState) {
                     case 1:
                        menuState = 6;
                        break;
                     case 2:
                        if (classicDuelSaved && twoPlayer) {
                           if (namingPlayer != 0) {
                              nameBuffer = new StringBuffer(playerName);
                              nameCursor = nameBuffer.length();
                              setScreenState(9);
                           } else {
                              menuState = 6;
                           }
                        } else if (!twoPlayer && salvoMode && (salvoGameSaved || salvoLevelsSaved)) {
                           menuState = 6;
                        } else if (!twoPlayer && !salvoMode && (classicGameSaved || classicLevelsSaved)) {
                           menuState = 6;
                        } else if (twoPlayer && namingPlayer == 1) {
                           nameBuffer = new StringBuffer(playerName);
                           nameCursor = nameBuffer.length();
                           setScreenState(9);
                        } else {
                           menuState = 4;
                        }

                        namingPlayer = 0;
                        break;
                     case 3:
                        menuState = 0;
                        setMessages("", texts[3]);
                        break;
                     case 4:
                        menuState = 0;
                        setMessages("", texts[3]);
                        break;
                     case 5:
                        menuState = 3;
                        break;
                     case 6:
                        menuState = 4;
                        setMessages(texts[4], texts[3]);
                        break;
                     default:
                        break;
                  }
               }

               menuSelection = 0;
               nextKeys = 0;
            } else {
               int selection;
               if (menuState == 6) {
                  // Moving down in the slot menu cycles through the slots. Duels swap between 9
                  // and 10. Single player steps toward lower levels, and from -1 it wraps to the
                  // saved-game slot if there is one, otherwise to the highest level.
                  selectedSlot = twoPlayer ? (selectedSlot == 10 ? 9 : 10)
                        : selectedSlot >= 0 ? selectedSlot - 1
                        : salvoMode && salvoGameSaved ? maxSalvoLevel + 1
                        : !salvoMode && classicGameSaved ? maxClassicLevel + 1
                        : salvoMode ? maxSalvoLevel : maxClassicLevel;
                  selection = 1;
               } else {
                  selection = menuSelection < menuItems.length - 1 ? menuSelection + 1 : 0;
               }

               menuSelection = selection;
               nextKeys = 0;
            }
         } else {
            int selection;
            if (menuState == 6) {
               // Moving up in single player first climbs through the unlocked levels, then jumps
               // to the saved-game slot, then falls back to -1, the new-game entry.
               selectedSlot = twoPlayer ? (selectedSlot == 10 ? 9 : 10)
                     : salvoMode && salvoLevelsSaved && selectedSlot < maxSalvoLevel ? selectedSlot + 1
                     : !salvoMode && classicLevelsSaved && selectedSlot < maxClassicLevel ? selectedSlot + 1
                     : salvoMode && salvoGameSaved && selectedSlot != maxSalvoLevel + 1 ? maxSalvoLevel + 1
                     : !salvoMode && classicGameSaved && selectedSlot != maxClassicLevel + 1 ? maxClassicLevel + 1
                     : -1;
               selection = 1;
            } else {
               // The selection wraps from the first item to the last. Selecting downward wraps
               // from the last item back to 0.
               selection = (menuSelection > 0 ? menuSelection : menuItems.length) - 1;
            }

            menuSelection = selection;
            nextKeys = 0;
         }
      } else {
         if (menuState == 2) {
            nameBuffer.delete(0, nameBuffer.length());
            // In a duel, the second player may not choose the name index the first player already
            // took. A message screen is shown instead and the key state is left as it is.
            if (twoPlayer && namingPlayer != 0) {
               if (menuSelection == playerNameIndex) {
                  duplicateNameChosen = true;
                  messageLines[0] = texts[53];
                  setScreenState(5);
                  return;
               }

               opponentNameIndex = menuSelection;
               nameBuffer.append(menuTexts[2][opponentNameIndex]);
            } else {
               playerNameIndex = menuSelection;
               nameBuffer.append(menuTexts[2][playerNameIndex]);
            }

            nameCursor = nameBuffer.length();
            setScreenState(9);
            menuSelection = 0;
         } else if (menuState == 6 && canStartSelectedSlot()) {
            setScreenState(14);
         } else if (menuState != 8 && (menuState != 6 || canStartSelectedSlot())) {
            switch (menuSelection) {
               case 0:
                  switch (menuState) {
                     case 0:
                        menuState = 4;
                        twoPlayer = false;
                        setMessages(texts[4], texts[3]);
                        break;
                     case 3:
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                           stopMusic();
                        } else if (openedFromGame) {
                           playMusic(9);
                        } else {
                           playMusic(5);
                        }
                        break;
                     case 4:
                        salvoMode = false;
                        selectedSlot = !resumeAvailable && !twoPlayer ? -1 : 9;
                        if (twoPlayer && classicDuelSaved || !twoPlayer && (classicGameSaved || classicLevelsSaved)) {
                           menuState = 6;
                        } else {
                           namingPlayer = 0;
                           menuState = 2;
                        }

                        menuSelection = 0;
                        break;
                     case 5:
                        applyOption(0);
                        setMessages(texts[4], texts[3]);
                        menuState = 3;
                        menuSelection = 0;
                        break;
                     default:
                        break;
                  }
                  break;
               case 1:
                  switch (menuState) {
                     case 0:
                        menuState = 4;
                        setMessages(texts[4], texts[3]);
                        twoPlayer = true;
                        menuSelection = 0;
                        break;
                     case 3:
                        menuState = 5;
                        menuSelection = 0;
                        break;
                     case 4:
                        if (!salvoLocked) {
                           salvoMode = true;
                           selectedSlot = !resumeAvailable && !twoPlayer ? -1 : 9;
                           if (twoPlayer && salvoDuelSaved || !twoPlayer && (salvoGameSaved || salvoLevelsSaved)) {
                              menuState = 6;
                           } else {
                              namingPlayer = 0;
                              menuState = 2;
                           }

                           menuSelection = 0;
                        } else {
                           previousScreen = screenState;
                           messageLines[0] = texts[51];
                           lockedMessageShown = true;
                           setScreenState(5);
                        }
                        break;
                     case 5:
                        applyOption(1);
                        menuState = 3;
                        setMessages(texts[4], texts[3]);
                        menuSelection = 0;
                        break;
                     default:
                        break;
                  }
                  break;
               case 2:
                  if (menuState == 0) {
                     menuState = 3;
                     setMessages(texts[4], texts[3]);
                     menuSelection = 0;
                  } else if (menuState == 5) {
                     applyOption(2);
                     menuState = 3;
                     setMessages(texts[4], texts[3]);
                     menuSelection = 0;
                  }
                  break;
               case 3:
                  switch (menuState) {
                     case 0:
                        setScreenState(12);
                        break;
                     case 5:
                        applyOption(3);
                        setMessages(texts[4], texts[3]);
                        menuState = 3;
                        menuSelection = 0;
                        break;
                     default:
                        break;
                  }
                  break;
               case 4:
                  switch (menuState) {
                     case 0:
                        setScreenState(7);
                        break;
                     case 5:
                        applyOption(4);
                        setMessages(texts[4], texts[3]);
                        menuState = 3;
                        menuSelection = 0;
                        break;
                     default:
                        break;
                  }
                  break;
               case 5:
                  if (menuState == 0) {
                     setScreenState(8);
                  }
                  break;
               case 6:
                  messageLines[0] = texts[19];
                  setScreenState(10);
                  break;
               default:
                  break;
            }
         } else if (selectedSlot == -1 && !twoPlayer || selectedSlot == 9 && twoPlayer) {
            if (selectedSlot == -1) {
               selectedSlot = 0;
            }

            namingPlayer = 0;
            menuState = 2;
            loadRequested = false;
         } else {
            // Any other slot loads the saved game. loadRequested tells screen 0 to read it back.
            leavingGame = true;
            loadRequested = true;
            menuState = 0;
            setScreenState(0);
         }

         // Any select key pressed on screen 13 also leaves for screen 11.
         if (screenState == 13) {
            setScreenState(11);
         }

         nextKeys = 0;
      }

      // Consumed keys are cleared, so a held key does not repeat its action on the next tick.
      pressedKeys = nextKeys;
   }

   /**
    * A resumable save may be loaded only from a valid slot. In a duel that is slot 9. In single
    * player it is any slot up to the saved game's slot, which is one past the highest unlocked
    * level.
    */
   private static boolean canStartSelectedSlot() {
      if (twoPlayer) {
         if (salvoMode && salvoDuelSaved || !salvoMode && classicDuelSaved) {
            return selectedSlot == 9;
         }
      } else {
         if (salvoMode && salvoGameSaved) {
            return selectedSlot < maxSalvoLevel + 1;
         }

         if (!salvoMode && classicGameSaved) {
            return selectedSlot < maxClassicLevel + 1;
         }
      }

      return false;
   }

   private static boolean placePiece(short[][] board, int[] rows, int[] columns, boolean[] vertical, int row, int column, int[] lengths, short ship, boolean isVertical) {
      boolean fits;
      if (isVertical) {
         int cell = row;

         // The bounds test comes first, because a ship running past row 9 would index outside the
         // board. The loop stops at the first occupied cell, where -1 marks an empty cell.
         for (fits = row + lengths[ship] - 1 < 10; fits && cell < row + lengths[ship]; ++cell) {
            if (board[cell][column] != -1) {
               fits = false;
            }
         }

         // Cells are written only after the whole run has been checked, so a failed placement
         // leaves the board unchanged.
         if (fits) {
            for (cell = row; cell < row + lengths[ship]; ++cell) {
               board[cell][column] = ship;
            }
         }
      } else {
         int cell = column;

         for (fits = column + lengths[ship] - 1 < 10; fits && cell < column + lengths[ship]; ++cell) {
            if (board[row][cell] != -1) {
               fits = false;
            }
         }

         if (fits) {
            for (cell = column; cell < column + lengths[ship]; ++cell) {
               board[row][cell] = ship;
            }
         }
      }

      // Position arrays are updated only on success. After a failure they keep the ship's previous
      // placement.
      if (fits) {
         rows[ship] = row;
         columns[ship] = column;
         vertical[ship] = isVertical;
      }

      return fits;
   }

   /**
    * The ship's length is looked up from the cell's own value. The given row and column must
    * therefore be the ship's first cell and hold a ship index, not -1.
    */
   private static void clearPiece(short[][] board, int row, int column, boolean isVertical) {
      int length = shipLengths[board[row][column]];
      if (isVertical) {
         for (int cell = row; cell < row + length; ++cell) {
            board[cell][column] = -1;
         }

         return;
      }

      for (int cell = column; cell < column + length; ++cell) {
         board[row][cell] = -1;
      }
   }

   /**
    * Opening with create set to false checks whether the store exists. Any failure, not only a
    * missing store, is treated as "does not exist".
    */
   private static boolean recordStoreExists(String name) {
      boolean exists = false;

      try {
         // The shared recordStore field is borrowed here and reset to null. Calling this while a
         // save is in progress would close the store the save thread is using.
         recordStore = RecordStore.openRecordStore(name, false);
         exists = true;
         recordStore.closeRecordStore();
         recordStore = null;
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }

      return exists;
   }

   private static void loadSaveFlags() {
      // These store names must match the ones used in startSaveThread and deleteSaveStore: L* for
      // unlocked levels, G* for games in progress, an M suffix for duels, and Op for options.
      salvoLevelsSaved = recordStoreExists("LS");
      classicLevelsSaved = recordStoreExists("LC");
      salvoGameSaved = recordStoreExists("GS");
      classicGameSaved = recordStoreExists("GC");
      salvoDuelSaved = recordStoreExists("GSM");
      classicDuelSaved = recordStoreExists("GCM");
      optionsSaved = recordStoreExists("Op");
      System.gc();
   }

   private static void writeBoard(short[][] board) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      byte[] data = new byte[board.length * board.length];
      int index = 0;

      for (int row = 0; row < board.length; ++row) {
         for (int column = 0; column < board.length; ++column) {
            // Cells are cast to one byte each. This keeps -1 and ship indices, but a value outside
            // -128..127 would wrap around.
            data[index] = (byte) board[row][column];
            ++index;
            // Integer arithmetic multiplies before dividing, so early ticks still show as a
            // percentage. Example: 7 of 526 gives 700/526 = 1. Dividing first would give 0 until
            // the very end.
            saveProgress = 100 * ++saveProgressCount / saveProgressTotal;
         }
      }

      recordStore.addRecord(data, 0, data.length);
   }

   private static void writeIntArray(int[] values) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      byte[] data = new byte[values.length];

      for (int index = 0; index < values.length; ++index) {
         // Only the low byte of each int is kept. Grid coordinates and hit counts fit in that
         // range, but a larger value would be truncated.
         data[index] = (byte) values[index];
         saveProgress = 100 * ++saveProgressCount / saveProgressTotal;
      }

      recordStore.addRecord(data, 0, data.length);
   }

   private static void writeInt(int value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      // Single ints are stored as their decimal text, not as raw bytes. readInt parses them back
      // with Integer.parseInt, so both sides must keep this format.
      byte[] data = Integer.toString(value).getBytes();
      saveProgress = 100 * ++saveProgressCount / saveProgressTotal;
      recordStore.addRecord(data, 0, data.length);
   }

   private static void writeBoolean(boolean value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      byte[] data = new byte[1];
      data[0] = (byte) (value ? 1 : 0);
      saveProgress = 100 * ++saveProgressCount / saveProgressTotal;
      recordStore.addRecord(data, 0, data.length);
   }

   private static void writeBooleanArray(boolean[] values) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      byte[] data = new byte[values.length];

      for (int index = 0; index < values.length; ++index) {
         data[index] = (byte) (values[index] ? 1 : 0);
         saveProgress = 100 * ++saveProgressCount / saveProgressTotal;
      }

      recordStore.addRecord(data, 0, data.length);
   }

   private static void writeString(String value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      byte[] data = value.getBytes();
      saveProgress = 100 * ++saveProgressCount / saveProgressTotal;
      recordStore.addRecord(data, 0, data.length);
   }

   private static void deleteSaveStore() {
      String name;
      if (salvoMode) {
         if (twoPlayer) {
            name = "GSM";
         } else {
            name = "GS";
         }
      } else if (twoPlayer) {
         name = "GCM";
      } else {
         name = "GC";
      }

      try {
         RecordStore.deleteRecordStore(name);
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }
   }

   // Record 1 marks whether a save is still being written
   private static void writeFlagRecord(boolean value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      byte[] data = new byte[1];
      if (value) {
         data[0] = 1;
      } else {
         data[0] = 0;
      }

      // Record 1 must hold the in-progress flag, so the first call adds it and every later call
      // overwrites it in place. Any record added before the first call would take ID 1 and be
      // overwritten instead.
      if (recordStore.getNumRecords() > 0) {
         recordStore.setRecord(1, data, 0, data.length);
         return;
      }

      recordStore.addRecord(data, 0, data.length);
   }

   public static void saveCheckpoint(String name) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
      recordStore = RecordStore.openRecordStore(name, true);
      // An existing store is deleted and recreated, so record IDs start again at 1. The flag then
      // lands on record 1, and later records follow in a fixed order that readers can walk by ID.
      if (recordStore.getNumRecords() > 0) {
         recordStore.closeRecordStore();
         RecordStore.deleteRecordStore(name);
         recordStore = RecordStore.openRecordStore(name, true);
      }

      // The in-progress flag goes first and is cleared last. A store whose record 1 still reads 1
      // was interrupted partway through its writes.
      writeFlagRecord(true);
      writeInt(currentLevel);
      writeInt(playerNameIndex);
      writeString(playerName);
      writeInt(shotCount);
      // A duel stores the second player's shot count and name. A single-player game stores
      // recordBoard instead, so the reader must know the mode to parse the rest of the store.
      if (twoPlayer) {
         writeInt(opponentShotCount);
         writeInt(opponentNameIndex);
         writeString(opponentName);
      } else {
         writeBoard(recordBoard);
      }

      writeFlagRecord(false);
      recordStore.closeRecordStore();
   }

   public static void saveGame(String name) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
      recordStore = RecordStore.openRecordStore(name, true);
      writeFlagRecord(true);
      writeBoard(playerBoard);
      writeBoard(enemyBoard);
      writeIntArray(playerShipRows);
      writeIntArray(playerShipColumns);
      writeIntArray(enemyShipRows);
      writeIntArray(enemyShipColumns);
      writeIntArray(enemyShipHits);
      writeIntArray(playerShipHits);
      writeBooleanArray(playerShipVertical);
      writeBooleanArray(enemyShipVertical);
      writeIntArray(playerHitRows);
      writeIntArray(playerHitColumns);
      writeIntArray(enemyHitRows);
      writeIntArray(enemyHitColumns);
      writeInt(playerHitCount);
      writeInt(enemyHitCount);
      writeInt(turnIndex);
      writeInt(namingPlayer);
      writeInt(playerHits);
      writeInt(playerMisses);
      writeInt(enemyHits);
      writeInt(enemyMisses);
      writeInt(cursorRow);
      writeInt(cursorColumn);
      writeInt(enemyCursorRow);
      writeInt(enemyCursorColumn);
      writeInt(selectedShip);
      writeInt(shipsPlaced);
      writeInt(enemyShipsPlaced);
      writeInt(roundNumber);
      writeInt(shotsPerTurn);
      writeInt(shotsTaken);
      writeInt(playerShipsLeft);
      writeInt(enemyShipsLeft);
      // The AI board and hunting flag exist only against the computer. Salvo state is stored only
      // in salvo games. The total record count therefore depends on both flags.
      if (!twoPlayer) {
         writeBoard(aiBoard);
         writeBoolean(aiHunting);
      }

      if (salvoMode) {
         writeIntArray(salvoRows);
         writeIntArray(salvoColumns);
         writeInt(salvoShotIndex);
         writeInt(salvoShotsLeft);
      }

      writeFlagRecord(false);
      recordStore.closeRecordStore();
   }

   private static void startSaveThread() {
      saving = true;
      saveProgressCount = 0;
      (new Thread() {
         public final void run() {
            System.gc();

            try {
               switch (BattleshipCanvas.saveKind) {
                  case 0:
                     if (BattleshipCanvas.salvoMode) {
                        // The level checkpoint is rewritten only when a new highest level is
                        // reached, but the score is recorded every time.
                        if (BattleshipCanvas.maxSalvoLevel < BattleshipCanvas.currentLevel) {
                           BattleshipCanvas.maxSalvoLevel = BattleshipCanvas.currentLevel;
                           BattleshipCanvas.saveCheckpoint("LS");
                        }

                        BattleshipCanvas.recordScore(1);
                        break;
                     }

                     if (BattleshipCanvas.maxClassicLevel < BattleshipCanvas.currentLevel) {
                        BattleshipCanvas.maxClassicLevel = BattleshipCanvas.currentLevel;
                        BattleshipCanvas.saveCheckpoint("LC");
                     }

                     BattleshipCanvas.recordScore(0);
                     break;
                  case 1:
                     String name;
                     if (BattleshipCanvas.salvoMode) {
                        if (BattleshipCanvas.twoPlayer) {
                           // These totals are the number of progress ticks the matching checkpoint
                           // plus saveGame will make. If a written field is added or removed, the
                           // total must change with it, or the percentage will stop short of 100
                           // or run past it. Example: 100 ticks done out of 350 gives 100*100/350
                           // = 28.
                           BattleshipCanvas.saveProgressTotal = 350;
                           name = "GSM";
                        } else {
                           BattleshipCanvas.saveProgressTotal = 540;
                           name = "GS";
                        }
                     } else if (BattleshipCanvas.twoPlayer) {
                        BattleshipCanvas.saveProgressTotal = 336;
                        name = "GCM";
                     } else {
                        BattleshipCanvas.saveProgressTotal = 526;
                        name = "GC";
                     }

                     BattleshipCanvas.saveCheckpoint(name);
                     // saveGame does not reset the store, so it appends after the checkpoint
                     // records. The checkpoint must therefore be written first, in the same store.
                     // saveGame's own writeFlagRecord calls set and clear record 1 again around
                     // the extra records.
                     BattleshipCanvas.saveGame(name);
                     break;
                  default:
                     break;
               }
            } catch (RecordStoreFullException e) {
               // If the save happened while leaving a game, the full-memory message returns to
               // screen 0 and the leave is cancelled. Otherwise the message returns to the current
               // screen.
               int returnScreen;
               if (BattleshipCanvas.screenState == 3 && BattleshipCanvas.subState == 9) {
                  BattleshipCanvas.leavingGame = false;
                  returnScreen = 0;
               } else {
                  returnScreen = BattleshipCanvas.screenState;
               }

               BattleshipCanvas.previousScreen = returnScreen;
               BattleshipCanvas.messageLines[0] = "Memory full. Game could not be saved.";
               BattleshipCanvas.setScreenState(5);
            } catch (RecordStoreNotFoundException e) {
            } catch (RecordStoreException e) {
            }

            // Progress is forced to 100 and saving is cleared even after a failure, so the waiting
            // screen never stays stuck.
            BattleshipCanvas.saveProgress = 100;
            BattleshipCanvas.saving = false;
         }
      }).start();
   }

   /**
    * Reads always take the record at readRecordId and then advance it. Fields must be read back in
    * exactly the order they were written, starting after the flag record.
    */
   private static int readInt() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
      byte[] data = new byte[recordStore.getRecordSize(readRecordId)];
      int length = recordStore.getRecord(readRecordId, data, 0);
      ++readRecordId;
      // Only the returned length is decoded, because getRecord may fill fewer bytes than the
      // buffer holds.
      return Integer.parseInt(new String(data, 0, length));
   }

   private static boolean readBoolean() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
      byte[] data = new byte[recordStore.getRecordSize(readRecordId)];
      recordStore.getRecord(readRecordId, data, 0);
      ++readRecordId;
      // Any byte other than 1, including an empty record's missing byte, reads as false. An empty
      // record would instead throw when data[0] is accessed.
      return data[0] == 1;
   }

   private static String readString() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
      byte[] data = new byte[recordStore.getRecordSize(readRecordId)];
      int length = recordStore.getRecord(readRecordId, data, 0);
      ++readRecordId;
      return new String(data, 0, length);
   }
}
