/*
 * Runs a high-score dialog for a MIDlet: it builds forms and text boxes from a caller-supplied
 * label array, moves between them on user commands, and talks to a score server over HTTP and to
 * other phones by SMS. Each public show method builds its screens, sets the integer state that
 * names the current screen, clears the flags, starts a worker thread on this object, and then
 * spins until that thread ends. commandAction either switches screens directly or sets one of the
 * pending flags. run polls those flags, does the network work and shows the next screen. The
 * dialog ends when a command sets finished, which stops run's loop and lets the waiting show
 * method return; player names and the best score live in NameStore, which register and the score
 * screen read and update.
 */
import com.siemens.mp.io.Connection;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

class ScoreCanvas extends Canvas implements Runnable, CommandListener {
   /**
    * state records which screen the next command belongs to: 0 nick box, 1 menu, 2 help, 3
    * results, 4 confirmation, 5 submit wait, 7 nick taken, 8 score screen, 9 phone box, 10 message
    * box, 11 menu or SMS wait in the score flow, 12 registration wait; commandAction switches on
    * it.
    */
   int state,total;
   /**
    * These are set on the command side and read by the worker loop in run, hence volatile;
    * finished ends that loop and with it the waiting show method.
    */
   private volatile boolean waiting,finished;
   /**
    * Each pending flag is a one-shot request that run clears before acting on it; isScoreFlow is
    * true only for the showScoreScreens dialog and decides whether leaving a screen returns to the
    * score screen or ends the dialog.
    */
   private volatile boolean registerPending,scorePending,smsPending,isScoreFlow;
   
   /**
    * Static, so labels, score, mode, port and the offered nick are shared by every instance; the
    * screens index labels up to 30, so the array needs at least 31 entries.
    */
   private static String[] labels;
   private static int score;
   private static int mode;

   private String phoneNumber,message; 
   /**
    * alternativeNick is set by register from an alternative-nick reply and is shown and accepted
    * on the nick-taken form.
    */
   private static String smsPort, alternativeNick;
   /**
    * currentCommands is the command set of the screen on show; commandAction turns a command into
    * its index there, so each show method must set it to match the screen it displays.
    */
   private Command[] mainCommands, phoneCommands,nickCommands, currentCommands,scoreCommands;
   private Command backCommand;
   private Form scoreForm,nickTakenForm, menuForm, helpForm, resultForm, waitForm, confirmForm;
   private TextBox phoneBox, messageBox,nickBox;
   private Alert infoAlert;
   private MIDlet midlet;
      

   /**
    * Stores the labels and the SMS port and builds the commands shared by later screens from
    * labels 0 to 5; NameStore is initialised here so stored names are available before any
    * register call.
    */
   public ScoreCanvas(MIDlet m, String[] l, int _mode,String _smsport) {
      super();
      labels = l;
      mode = _mode;
      midlet = m;
      smsPort = _smsport;
            
      mainCommands  = new Command[2];
      mainCommands[0]  = new Command(labels[0], Command.OK, 1);
      mainCommands[1]  = new Command(labels[1], Command.STOP, 2);
      
      nickCommands  = new Command[3];
      nickCommands[0]  = new Command(labels[2], Command.STOP, 1);
      nickCommands[1] = new Command(labels[3], Command.BACK, 2);
      nickCommands[2] = new Command(labels[4], Command.BACK, 3);
      
      
      backCommand  = new Command(labels[5], Command.OK, 1);
      
      NameStore.initialize();
   }

   /**
    * Drops references to screens, commands and strings so they can be collected; because labels is
    * nulled, no show method can run afterwards until a new instance is constructed.
    */
   public void clear() {
      
      nickCommands = null;
      mainCommands = null;
      scoreCommands = null;
      phoneCommands = null;
      smsPort = null;
      message = null;
      phoneNumber = null;
      nickTakenForm=null;
      menuForm = null;
      helpForm=null;
      resultForm=null;
      confirmForm=null;
      waitForm=null;
      scoreForm=null;
      labels = null;
      phoneBox = null;
      messageBox = null;
      nickBox = null;
      infoAlert = null;
   }

   
   /**
    * Starts the game-end dialog: the score alert, then the nick box in state 0, where confirming a
    * nick ends the dialog because isScoreFlow is false. The given score also becomes
    * NameStore.highScore. The call returns only after the worker thread ends, which needs some
    * command to set finished.
    */
   public void showScore(int yourScore) {
   isScoreFlow = false;
   score = yourScore;
   NameStore.highScore = yourScore;
   /* initialize values*/
   state = 0;
   waiting = false;
   finished = false;
   scorePending = false;
   // The box opens holding the stored name without surrounding spaces.
   createNickBox(NameStore.getCurrentName().trim());

   infoAlert = new Alert(labels[6], "\n  "+score +" "+ labels[7], null, AlertType.INFO);
   infoAlert.setTimeout(Alert.FOREVER);
   
      
   /* create main menu */
   menuForm = new Form(labels[8]);
   menuForm.append(labels[9]);
   // mainCommands index 0 is Continue and index 1 the stop command; cases 1, 2 and 11 rely on this
   // order.
   currentCommands = mainCommands;
   for (int i=0; i<currentCommands.length; i++)
     menuForm.addCommand(currentCommands[i]);
   menuForm.setCommandListener(this);

   /* create the form shown while a request runs */
   waitForm = new Form(labels[10]);
   waitForm.append(new StringItem("", labels[11]));
   waitForm.setCommandListener(this);


   /* set up help form*/
   helpForm = new Form(labels[12]);
   helpForm.append(labels[13]);
   currentCommands = mainCommands;
   for (int i=0; i<currentCommands.length; i++)
        helpForm.addCommand(currentCommands[i]);
        helpForm.setCommandListener(this);
          
        /* set up result form*/

      resultForm = new Form(labels[14]);
      resultForm.setCommandListener(this);
      // submitScore appends the parsed results to this form after a successful post.
      resultForm.addCommand(backCommand);
        
      // With state 0, run opens with the alert followed by the nick box.
      Thread t1 = new Thread(this);
      t1.start();
      // Wait until thread is ended and finished = true
      while(t1.isAlive());

   }

   /**
    * Shows a single message with the back command; in state 4 any command sets finished, so the
    * call returns once the user answers.
    */
   public void showConfirm(String s) {
    
   state = 4;
   confirmForm = new Form(labels[15]);
   confirmForm.append(s);
   confirmForm.addCommand(backCommand);
   confirmForm.setCommandListener(this);
   
   // Set state flags to false
   waiting = false;
   finished = false;
   scorePending = false;
   
   Thread t = new Thread(this);
   t.start();
   // Wait until thread is ended and finished = true
   while(t.isAlive());
   
   }
   
   /**
    * Starts the score-screen dialog: state 8 makes run open the score form, from which the user
    * can send the score by SMS or register and post it; isScoreFlow makes most back paths return
    * to the score screen instead of ending.
    */
   public void showScoreScreens() {
      
     isScoreFlow = true;
     state = 8;
     scoreCommands = new Command[3];
     scoreCommands[0] = new Command(labels[22], Command.STOP, 1);
     scoreCommands[1] = new Command(labels[23], Command.STOP, 1);
     // Index 2 is the exit command; case 8 treats op 2 as exit.
     scoreCommands[2] = new Command(labels[25], Command.BACK, 0);
     
     phoneCommands = new Command[1]; 
     // The phone and message boxes carry only backCommand, so for them op equals the array length
     // and cases 9 and 10 act on any command.
     phoneCommands[0] = scoreCommands[2];
      
     // At most 31 characters, restricted to phone-number input.
     phoneBox = new TextBox(labels[28], "", 31, TextField.PHONENUMBER);
     phoneBox.addCommand(backCommand);
     phoneBox.setCommandListener(this);
        
     messageBox = new TextBox (labels[29], "", 50, TextField.ANY);
     messageBox.addCommand(backCommand);
     messageBox.setCommandListener(this);
            
      
     helpForm = new Form(labels[12]);
     helpForm.append(labels[13]);
     currentCommands = mainCommands;
      for (int i=0; i<currentCommands.length; i++)
        helpForm.addCommand(currentCommands[i]);
      helpForm.setCommandListener(this);
            
     menuForm = new Form(labels[8]);
     menuForm.append(labels[9]);
     currentCommands = mainCommands;
     for (int i=0; i<currentCommands.length; i++)
        menuForm.addCommand(currentCommands[i]);
     menuForm.setCommandListener(this);
            
     waitForm = new Form(labels[10]);
     waitForm.append(new StringItem("", labels[11]));
     waitForm.setCommandListener(this);
     
     buildScoreScreen();
     
     waiting = false;
     finished = false;
     scorePending = false;
   
     Thread t1 = new Thread(this);
     t1.start();
     // Wait until thread is ended and finished = true
     while(t1.isAlive());
   
   }


   /**
    * Rebuilds the score form from the current name and best score. With a best score of 0 only the
    * exit command is added, since there is nothing to send, and case 8 then treats any command as
    * exit. Ends by displaying the form in state 8.
    */
   private void buildScoreScreen()
   {
     scoreForm = null;
     System.gc();
     scoreForm = new Form(labels[6]);
     
     String nick = "   " + NameStore.getCurrentName();
     String msg = nick+"\n    "+ NameStore.highScore +" "+ labels[7];
     
     while (scoreForm.size() != 0)
        scoreForm.delete(0);
     scoreForm.append(msg);
     
     currentCommands = scoreCommands;
     if (NameStore.highScore != 0) {
        for (int i=0; i<currentCommands.length; i++)
           scoreForm.addCommand(currentCommands[i]);
     }
     else
        scoreForm.addCommand(currentCommands[2]); 
     scoreForm.setCommandListener(this);
     showScoreScreen();
   
   }


   /**
    * Shows the menu in the score flow; state 11 makes Continue register and post the stored best
    * score, unlike showMenuAgain's state 1, which submits this round's score.
    */
   private void showMenu() {
      Display.getDisplay(midlet).setCurrent(menuForm);      
      currentCommands = mainCommands;
      state = 11;
   }


   /**
    * Shows the wait form and asks run to register the current name and then post
    * NameStore.highScore.
    */
   private void showRegistrationForm() {
      Display.getDisplay(midlet).setCurrent(waitForm);
      currentCommands = mainCommands;
      state = 12;
      registerPending = true;
   }


   private void showScoreScreen() {
         Display.getDisplay(midlet).setCurrent(scoreForm);
         currentCommands = scoreCommands;
         state = 8;       
   }


   private void showPhoneBox() {
      Display.getDisplay(midlet).setCurrent(phoneBox);
      currentCommands = phoneCommands;
      state = 9;      
   }
   
   
   private void showMessageBox()
   {
      Display.getDisplay(midlet).setCurrent(messageBox);
      currentCommands = phoneCommands;
      state = 10;
   
   }
   
    
   /**
    * Shows the wait form and asks run to send the SMS with the number and text already read from
    * the two boxes.
    */
   private void showSmsForm()
   {
        
        Display.getDisplay(midlet).setCurrent(waitForm);   
        currentCommands = mainCommands;
        state = 11;
   
        smsPending = true;
   }


   /**
    * Offers the nick the server suggested; nickCommands index 0 accepts it, 1 opens an empty nick
    * box and 2 ends the dialog, matching case 7.
    */
   private void showNickTaken() {
    
      nickTakenForm = new Form(labels[16]);
      nickTakenForm.append(labels[17] + alternativeNick + " " + labels[18]);

      currentCommands = nickCommands;
      for (int i=0; i<currentCommands.length; i++)
        nickTakenForm.addCommand(currentCommands[i]);
      nickTakenForm.setCommandListener(this);

      Display.getDisplay(midlet).setCurrent(nickTakenForm);
      currentCommands = nickCommands;
      state = 7;
   
   }


   /**
    * Worker body. It first shows the screen the caller prepared, chosen by state: the confirmation
    * form for 4, the score form for 8, otherwise the score alert followed by the nick box. It then
    * polls the three pending flags until finished is set, so HTTP and SMS calls run here and not
    * in commandAction.
    */
   public void run() {
   
     if (state == 4)  {
        Display.getDisplay(midlet).setCurrent(confirmForm);
     } else if (state == 8) {
              
        showScoreScreen();
     }else {
        Display.getDisplay(midlet).setCurrent(infoAlert, nickBox);
     }
      
     while (!finished) {
         if (smsPending) {
            // Cleared before sending, so one request sends at most one message even if it fails.
            smsPending = false;
           
            try  {
               Thread.sleep(200);
               // Body lines: a header label, the current name, the best score with its unit label,
               // and the user's text.
               String s = new String(labels[30] + "\n" + 
               labels[19] + " " + 
              NameStore.getCurrentName() + "\n" +
               NameStore.highScore + " " + labels[7] + "\n" + 
               message);
             
               
               // The address is "SMS:", the number from the phone box, ":", then the port given to
               // the constructor.
               Connection conn = new Connection("SMS:"+phoneNumber+":"+smsPort);
                      
               conn.send(s.getBytes());

               showScoreScreen();
            }
            catch (Exception e) {
               
              // Any failure returns to the score screen with an error alert shown over it.
              showScoreScreen();
        
              Alert alert = new Alert(labels[26], labels[27], null, AlertType.ERROR);
              alert.setTimeout(Alert.FOREVER);
              Display.getDisplay(midlet).setCurrent(alert, scoreForm);

           }
         }
      
       
      
         // Score submit from the menu in state 1: register first, then post this round's score
         // only if the name is known or newly accepted; -2 offers the alternative nick, and any
         // other code (-1 reply not understood, -3 network failure) shows the help form.
         if (scorePending) {
            scorePending = false;
            int res = register(NameStore.getCurrentName());
            if (res == -2) 
               showNickTaken();
            else if(res == 0) 
               submitScore(score, NameStore.getCurrentName());    
            else {
               showInfo();
            }
           
         }

         // Registration from the score-flow menu, which posts the stored best score instead of
         // this round's.
         if (registerPending) {
            registerPending = false;
            int res = register(NameStore.getCurrentName());

            if (res == 0) {
                // A fresh result form is made for each post so earlier results are not kept;
                // fillResultForm rejects a reply not starting with "00", including the empty
                // string postScore returns on failure.
                String resStr = postScore(NameStore.highScore, NameStore.getCurrentName());
               
               /* Create new Form for results */
                resultForm = new Form(labels[14]);
               /* If parsing is not ok, show the help form */
               if (fillResultForm(resStr, resultForm) != 0)
               {
                  showInfo();
               }
               
               else
               { 
                  resultForm.addCommand(backCommand);
                  resultForm.setCommandListener(this);
                  showResult();
               }
            } 
            else if (res == -2) 
               showNickTaken();
            else 
               showInfo();
         }
         
      } // of while 
      System.gc(); 
   } // run()
   
   
   /**
    * The nick box holds at most 12 characters; its back command is handled in state 0.
    */
   private void createNickBox(String nick) {
    
      nickBox = new TextBox(labels[19], nick, 12, TextField.ANY);
      nickBox.addCommand(backCommand);
      nickBox.setCommandListener(this);
   }

   /**
    * Menu for the game-end dialog; state 1 makes Continue submit this round's score.
    */
   private void showMenuAgain() {
      Display.getDisplay(midlet).setCurrent(menuForm);
      currentCommands = mainCommands;
      state = 1;
   }

   /**
    * Help screen, also used when a server call fails; in state 2 it offers the menu again or
    * leaves.
    */
   private void showInfo() {
      Display.getDisplay(midlet).setCurrent(helpForm);
      currentCommands = mainCommands;
      state = 2;    
   }

   private void showResult() {
      Display.getDisplay(midlet).setCurrent(resultForm);
      currentCommands = mainCommands;
      state = 3;
   }

   /**
    * Asks run to register and then submit the score passed to showScore.
    */
   private void showScoreSubmitForm() {
      Display.getDisplay(midlet).setCurrent(waitForm);
      currentCommands = mainCommands;
      state = 5;
      scorePending = true;
   }

   /**
    * Writes each char code as four lowercase hex digits, zero-padded, so the nick fits in a URL;
    * "Ab" becomes "00410062".
    */
   private static String encodeHex(String in) {
      String result = "";
      String h;
      for (int i=0; i<in.length(); i++) {
         h = Integer.toHexString((int)in.charAt(i));
         while (h.length() < 4) h = "0" + h;
         result += h;
      }
      return result;
   }

   /**
    * Inverse of encodeHex: each group of four hex digits becomes one char code, so "0041" gives
    * 'A'; trailing digits that do not fill a group of four are dropped.
    */
   private static String decodeHex(String in) {
      String result = "";
      for (int i=0; i+3<in.length(); i+=4) {
         char q1 = in.charAt(i+2);
         char q2 = in.charAt(i+3);
         int num = Character.digit(in.charAt(i), 16)*4096 +
            Character.digit(in.charAt(i+1), 16)*256 +
            Character.digit(q1, 16)*16 +
            Character.digit(q2, 16);
         result += (char)num;
      }

      return result;
   }

   /**
    * Ensures the nick is registered. A name already in NameStore returns 0 with no request.
    * Otherwise it sends the IMEI, the hex nick and the MNC and MCC properties. "registration
    * successful" stores and saves the name and gives 0; a reply starting "alternative nick:" keeps
    * the decoded suggestion and gives -2; any other reply gives -1; an exception gives -3.
    */
   private static int register(String nick) 
   {
       System.gc();
       int r = 0;
      
       if (NameStore.containsName(nick)) 
          return 0;

       /* Now contact server */
       HttpConnection connection = null;
       InputStream iStrm = null;
       StringBuffer sb = new StringBuffer("");
       String startUrls = "";
       String nickname = encodeHex(nick);

       String str;
       String str2;
       String regcode_clear = "registration successful";
       String alt_nick = "alternative nick:";
       
       try {
         
          // A missing IMEI property throws here and ends as -3 through the catch.
          String imei = System.getProperty("com.siemens.IMEI").trim();
          String http= "http://203.0.113.10/hs/user.asp";
          http += "?imei="+imei+"&nick="+nickname+"&appid=APP_ID";
          http += "&mnc="+System.getProperty("com.siemens.MNC") +"&mcc="+System.getProperty("com.siemens.MCC");
          
          int h, c; 
          
          // h counts the characters still allowed, starting at 256.
          h = 256;
        
          connection = (HttpConnection)Connector.open(http);
          iStrm = connection.openInputStream();
            
          while(true)
          {
              c = iStrm.read();
              // The limit is tested after the next read, so once 256 characters are stored the
              // loop stops with h at 0 even if the reply ends exactly there, and that case is
              // reported as -3.
              if(c == -1 || h==0) 
                 break;
                  
                sb = sb.append((char)c);
                h--;
          }
         
          /* the reply did not fit into the read limit */
          if(h==0)
              r = -3;
     }
     catch (Exception e1) 
     {    
        r = -3;
     }
     finally
     {
        try
        {
           if(iStrm != null)
              iStrm.close();
        }
        catch(Exception e3)
        {}
        try
        {
           if(connection != null)
           	  connection.close();                       
        }
        catch(Exception e4)
        {
        }
                
     }
     System.gc();
     // Failures return before parsing, so alternativeNick and NameStore stay unchanged.
     if (r == -3)
        return -3;

     str= sb.toString();
     if(str.startsWith(alt_nick)) 
     {
        // The rest of the reply is the suggested nick in encodeHex form.
        str2 = str.substring(alt_nick.length());
        alternativeNick = decodeHex(str2);
         
        r = -2; 
     } 
       
     else if(str.compareTo(regcode_clear)==0) 
     {
        // Only an exact match registers the name; it is added and saved so later calls skip the
        // server.
        NameStore.addName(nick);
        NameStore.saveRecords();
        r = 0;
     } 
     else 
        r = -1; 

     return r;
   }

   /**
    * Parses a score reply into the form and returns 0, or returns -1 without touching the form if
    * it does not begin with "00". All fields are hex: the player's rank in 8 digits at 2, then
    * four entries, each a 48-digit nick (12 chars of 4 digits) and an 8-digit score, at 10/58,
    * 66/114, 122/170 and 178/226, 234 digits in all.
    */
   private static int fillResultForm(String str, Form f)
   {
       if (str.length() >= 2 && str.charAt(0)=='0' && str.charAt(1)=='0') {
          // Fields cut off by a short reply read as 0, or as the chars decoded before the end.
          int res = parseHex(str, 2, 8);
          String nick_a = decodeChars(str, 10, 48);
          int score_a =  parseHex(str, 58, 8);

          String nick_b = decodeChars(str, 66, 48);
          int score_b = parseHex(str, 114, 8);

          String nick_c= decodeChars(str, 122, 48);
          int score_c = parseHex(str, 170, 8);

          String nick_d = decodeChars(str, 178, 48);
          int score_d = parseHex(str, 226, 8);
         
              
          f.append(labels[20]+" "+res+ "\n\n");
          f.append(labels[21]);
          f.append("1: " + nick_a + " " + score_a + "\n");
          f.append("2: " + nick_b + " " + score_b + "\n");
          f.append("3: " + nick_c + " " + score_c + "\n");
          f.append("4: " + nick_d + " " + score_d + "\n");          
          System.gc();
          return 0;
      }
      else
         return -1;
   }
   
   /**
    * Posts the score and shows the parsed results; a reply that cannot be parsed, such as the
    * empty string after a network error, ends the game-end dialog or shows help in the score flow.
    */
   private void submitScore(int sco, String nick) {
         
      String str = postScore(sco, nick);
      
         if (fillResultForm(str, resultForm) == 0)
            showResult();
        /* There is no Submit Result form on these scenarios
        ie when we don't have Http connection*/
        else
        {  
            if (!isScoreFlow)
              finished = true;
           else  
              showInfo();
        }
   }

   
   /**
    * Sends the trimmed nick in hex and the score as 8 hex digits, and returns the whole reply or
    * whatever was read before an error, possibly empty; 1500, for example, is sent as 000005dc.
    */
   private static String postScore(int sco, String nick)
   {
        System.gc();
        nick = nick.trim();
        
        HttpConnection connection = null;
        
        InputStream iStrm= null;
        StringBuffer sb= new StringBuffer("");
        String pstr = "";
        
        String nickname = encodeHex(nick);
        String score = Integer.toHexString(sco);
        while(score.length() <8)
           score = "0" + score;
   
        System.out.println("Score is '" + score + "'");

        try {
            int c;
            String imei = System.getProperty("com.siemens.IMEI").trim();
            
            String http ="http://203.0.113.10/hs/hs.asp?appid=APP_ID";
            http += "&imei="+imei+"&nick="+nickname+"&hs="+score;
            connection = (HttpConnection)Connector.open(http);
            iStrm = connection.openInputStream();
           
             while ((c = iStrm.read()) != -1) {   
               sb = sb.append((char)c);
             }
               
       }
       catch (Exception e) { }
       finally
       {
           try
           {
              if(iStrm != null)
                 iStrm.close();
           }
           catch(Exception ef){}
           try
           {
              if(connection != null)
                 connection.close();                       
           }
           catch(Exception ec)
           {
           }
       }
       pstr = sb.toString();
       System.gc();
       return pstr;
   }


   /**
    * Takes noc characters from pos and parses them as one hex int; if the string is too short it
    * returns 0.
    */
   private static int parseHex(String str, int pos, int noc) {
      String s = new String("");
      try {
         for (int i=0; i<noc; i++)  {
            char c = str.charAt(pos++); 
            s += c;
         }
      } catch (Exception e) { return 0; }

      return Integer.parseInt(s,16);
   }


   /**
    * Decodes noc hex digits from pos, four per char as in decodeHex, skipping zero codes so the
    * zero padding of a fixed-width nick vanishes; "00410000" gives "A". Running off the end
    * returns the chars decoded so far.
    */
   private static String decodeChars(String str, int pos, int noc) {
      String s = new String("");
      try {
         for (int i=0; i<noc; i+=4) {
            char c1 = str.charAt(pos++);
            char c2 = str.charAt(pos++);
            char c3 = str.charAt(pos++);
            char c4 = str.charAt(pos++);
         
              // The first two digits form the high byte and the last two the low byte: "0041"
              // gives 0*256 + (4<<4 | 1) = 65.
              int b = Character.digit(c1,16)*16 +
              Character.digit(c2,16);
              int b2 = b * 256;
              int c = b2 + 
              (Character.digit(c3,16) << 4 |
              Character.digit(c4,16));
            
              if (c!=0) 
                 s += (char)c;
         }
      } catch (Exception e) { }
        
      return s;
   }

   /**
    * Maps the command to its index op in currentCommands, or to currentCommands.length when absent
    * (such as backCommand on a box), then acts on the screen recorded in state.
    */
   public void commandAction(Command c, Displayable d) {

      String name = new String("");
      int op = 0;
      
      /* Check command from the current set of commands */
      if (currentCommands != null)
         for (op=0; op<currentCommands.length; op++)
            if (currentCommands[op] == c)
               break;

      switch (state) {
         case 0:
            if (c == backCommand)
            {
              // The name is cut to 15 characters and trimmed, then stored and saved before leaving
              // the box.
              name = nickBox.getString();
               if (name.length() > 15) 
                  name = name.substring(0,15);
                  name = name.trim();
 
               NameStore.setCurrentName(name);
               NameStore.saveRecords();
               if (!isScoreFlow)
                  finished = true;
               else 
                 showScoreScreen();
               break;
            }
            // any other command falls through to the menu handling
           
	 case 1: 
        /* State is checked form a main menu 
         so choices are Confirm or Return*/ 
           if (op == 0) /* Continue selected */
              showScoreSubmitForm();
           else /* Exit selected */
           {
              /* Outside the score flow, end the dialog */
             if (!isScoreFlow)
                finished = true;
             else
                showScoreScreen();
           }
           break; // case 1
           
	   case 2: 
        /* State is checked from a HELP screen ie 
         choices are Menu and Backwards*/
        if (op == 0) // Menu
           showMenuAgain();
        else // BACK
           if (!isScoreFlow)
              finished = true;
           else
              showScoreScreen();
              
                 break; // case 2
         
        /* State is check from Result Form 
        ie choices are only Backwards*/
        case 3: 
           if (!isScoreFlow)
              finished = true;
          else
              showScoreScreen();
          break;
      
     /* Confirmation form */
     case 4:   
                 // Any command closes the confirmation and ends the dialog.
                 finished = true;
                 return;

     /* Waiting form while the score is submitted */
           case 5: 
           if (!isScoreFlow)
              finished = true;
           else 
           showScoreScreen();
           break;
               
           case 6:
                    finished = true;
                 break;
        
         case 7: // Nick taken form
            if (op == 0) /* accept the alternative nick */ {
               
               // Only the current name changes; it is not added to NameStore, so the next Continue
               // sends it to the server through register.
               NameStore.setCurrentName(alternativeNick);          	  
               showMenuAgain();
               return;
            } else if (op == 1) /* enter a custom nick */ {
              
               createNickBox("");             
               Display.getDisplay(midlet).setCurrent(nickBox);
               // State 0 makes the back command store the typed name; in the score flow it then
               // returns to the score screen.
               state=0;
               return;
            
            } else if (op == 2) /* exit */  {
               
               finished = true;
               return;
            }
            // an unknown command falls through

             /* It's a main score screen */
        case 8: 
           if (op == 2 || NameStore.highScore == 0) // exit, or nothing to send
           {
              finished = true;
              break;
           }
           if (op == 0) {
              showPhoneBox();
              break;
           }
           if (op == 1) {
             showMenu();
             break;
           }
           // an unknown command falls through

        /* Phone number entered */
        case 9: 
           // An empty number returns to the score screen; otherwise the message box follows and
           // case 10 reads its text.
           phoneNumber = phoneBox.getString();
           if (phoneNumber.compareTo("") == 0)
              showScoreScreen();
           else
              showMessageBox();

        break; // case 9
         
        case 10:
           message = messageBox.getString();
           showSmsForm();
        break;
         
        // op 1 is the stop command of mainCommands; any other command, including Continue,
        // registers and posts the best score.
        case 11: 
          /* Menu or SMS form */
            if (op == 1)
              showScoreScreen();
           else
              showRegistrationForm();
        break; // case 11
      
        default: break;        
      } // switch
   }



   /**
    * Draws nothing; the dialog is shown through forms and text boxes set on the Display.
    */
   public void paint(Graphics g) { }
   private int getTotal() { return total; }

   
} // class ScoreCanvas
