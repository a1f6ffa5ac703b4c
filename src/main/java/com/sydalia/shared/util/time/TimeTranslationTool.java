/*
 * Command-line converter between millisecond timestamps and yyyy-MM-dd HH:mm:ss.SSS text. main
 * sends -l input through java.sql.Timestamp and -d input through SimpleDateFormat, first joining a
 * separate time argument. Failures print a message and return -1 or the string "Exception", which
 * main checks so that it prints no result.
 */
package com.sydalia.shared.util.time;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimeTranslationTool
{

   /**
    * The only format code accepted; any other code prints an error and returns -1.
    */
   public static final int SIMPLE   = 1;
   /**
    * Length of yyyy-MM-dd HH:mm, padded with ":00.000".
    */
   public static final int NO_SECONDS  = 16;
   /**
    * Length of yyyy-MM-dd HH:mm:ss, padded with ".000".
    */
   public static final int NO_MILLIS = 19;
   
   private static SimpleDateFormat simple_date_format;
   
   public static long convert_Time_String_To_Long(String string_format)
   {
      return convert_Time_String_To_Long(string_format, SIMPLE);
   }
   
   public static long convert_Time_String_To_Long(String string_format, int format)
   {
      long long_date_format = 0;
      switch(format)
      {
         case SIMPLE :
         // A new formatter on each call; it parses in the default time zone.
         simple_date_format = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
         break;
         default :
         System.out.println("Error : Unknown date format.");
         return -1;
      }
      
      try
      {
         // Short forms are padded to the full 23-character pattern; other lengths are parsed
         // unchanged and must already match it.
         switch(string_format.length()) {
            case NO_SECONDS:
              string_format += ":00.000";
              break;
            case NO_MILLIS:
              string_format += ".000";
              break;
            default:
              // DO NOTHING
         }
         
         long_date_format = simple_date_format.parse (string_format).getTime ();
      }
      catch (ParseException pe)
      {
         System.out.println("You have entered an invalid date format. \n " +
              "- Check that the format you have entered matches :\n " +
              "  * yyyy-MM-dd HH:mm:ss.SSS, or\n " +
              "  * yyyy-MM-dd HH:mm:ss, or\n " +
              "  * yyyy-MM-dd HH:mm \n");
         return -1;
      }
      
      return long_date_format;
   }
   
   /**
    * The value arrives as text, so a parse failure returns the sentinel "Exception" instead of
    * throwing.
    */
   public static String convert_Time_Long_To_String(String long_format)
   {
      long parsed_long = 0;
      
      try
      {
         parsed_long = Long.parseLong(long_format);
      } catch(NumberFormatException nfe) {
         System.out.println(
                  "You have entered an invalid milliseconds representation," +
                  "\n" +
                  "failed to parse the given number.");
         return "Exception";
      }
      
      Timestamp time = new Timestamp(parsed_long);
      
      // Timestamp renders the value in the default time zone, with fractional seconds.
      return time.toString();
   }
   
   public static void main(String[] args)
   {
      // No arguments or -h prints the usage text only.
      if (args.length == 0 || args[0].equals("-h"))
      {
         System.out.println ("\n" +
            "./products/i3fp/bin/psin_time_converter.[sh|bat] \n  -h : usage explanation. \n" +
            "  -l < milliseconds > : Converts the milliseconds to a readable date format. \n" +
         "  -d < date > : converts a date in the format yyyy-MM-dd HH:mm:ss.SSS \n"+
            "                to milliseconds. \n");
      }
      else if (args.length == 2 || args.length == 3)
      {
         String type = args[0];
         String param = args[1];
         
         if (type.equals("-l"))
         {
            String time = convert_Time_Long_To_String(param);
            
            // On the sentinel the error has already been printed, so nothing more is shown.
            if (!time.equals("Exception"))
            {
               System.out.println (time);
            }
         }
         else if (type.equals("-d"))
         {
            // the time part may come as a separate argument
            if (args.length == 3)
               param += " " + args[2];
            
            long time = convert_Time_String_To_Long(param);
            
            // -1 signals a bad format or a parse error that has already been reported.
            if (time != -1)
            {
               System.out.println (time);
            }
         }
         else
         {
            System.out.println ("Unrecognized command type.");
         }
      }
      else
      {
         System.out.println ("Invalid number of parameters.");
      }
   }
}
