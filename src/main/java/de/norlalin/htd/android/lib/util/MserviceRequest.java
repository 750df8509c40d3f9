/*
 * Builds the XML body of one mservice call to the server. The constructor stores the process name,
 * key, data, alias and pin, fills a blank alias from the stored "uid" value, and calls build right
 * away, so getRequestXml returns XML fixed at construction time. buildXml assembles the
 * mserviceRequest tree: a portal element with tariff version and trigger time, device details from
 * AppInfo, and a processes list. That list holds the requested process and, for most processes,
 * extra news, ticket-sync and tariff-version processes. Attachments are kept only for the
 * multipart upload and never enter the XML.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import de.norlalin.efm.client.common.xml.XmlNode;
import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.sys4.lib.DataCodec;
import de.norlalin.sys4.lib.PinHasher;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**********************************************************************************************************************/

public class MserviceRequest
{
   /**
    * Application context taken from AppHelper when the object is created; it serves the
    * preferences, the package manager and the database.
    */
   protected Context        context    = AppHelper.getContext();

   protected String         requestXml = null;

   private String           process;
   private String           key;
   private String           data;
   private String           alias;
   private String           pin;
   private boolean          anonymous  = false;
   /**
    * Files for HttpsConnection.sendMultipart; this stays null until setAttachments is called.
    */
   private List attachments;

   /**********************************************************************************************************************/

   public MserviceRequest(String process, String key, String data, String alias, String pin, boolean anonymousCall)
   {
      this.process = process;
      this.key = key;
      this.data = data;
      this.pin = pin;

      // StringUtil.isSet decides whether the alias is blank; if it is, the alias falls back to the
      // "uid" entry kept by DatabaseHelper.
      if (StringUtil.isSet(alias))
         this.alias = alias;
      else
         this.alias = DatabaseHelper.getInstance(this.context).getValue("uid");

      this.anonymous = anonymousCall;

      build();
   }

   /**********************************************************************************************************************/

   protected void build()
   {
      String xml;
      String pin;
      String type;

      // Pin type "2" marks a supplied pin and type "0" no pin; an anonymous call overrides both
      // and sends an empty alias and pin with type "0".
      if (this.pin != null)
      {
         pin = preparePin(this.pin);
         type = "2";
      }
      else
      {
         pin = "";
         type = "0";
      }

      if (this.anonymous)
         xml = buildXml(this.process, this.key, this.data, "", "", "0");
      else
         xml = buildXml(this.process, this.key, this.data, this.alias, pin, type);

      Log.i("HttpsRequestHandler", "mservice-----------------------------------------------------");

      this.requestXml = DataCodec.encode(xml.getBytes());
         
      this.requestXml = DateUtil.encodeData((new AppInfo(this.context)).getAppVersion())
                   + "#" + this.requestXml;
         
      // Gesendet wird die unkodierte XML
      this.requestXml = xml;
   }

   /**********************************************************************************************************************/

   private String preparePin(String scode)
   {
      String pin;

      if (scode != null)
      {
         // An empty pin means the one stored under STORED_PIN in the "HTD" preferences is used, or
         // an empty string if none is stored.
         if (scode.length() == 0)
         {
            SharedPreferences prefs = this.context.getSharedPreferences("HTD", 0);

            scode = prefs.getString("STORED_PIN", "");
         }

         // A 32-character value is taken as already hashed and passed on unchanged; anything else,
         // such as the 4-digit pin "1234", is hashed with PinHasher.
         if (scode.length() != 32)
         {
            PinHasher md5 = new PinHasher(scode);

            pin = md5.getHash();
         }
         else
            pin = scode;
      }
      else
         pin = "";

      return (pin);
   }

   /**********************************************************************************************************************/

   public String getRequestXml()
   {
      return (this.requestXml);
   }

   /**********************************************************************************************************************/

   private String buildXml(String process, String key, String data, String alias, String pin, String pinType)
   {
      XmlNode mservice = new XmlNode("mserviceRequest");

      mservice.setAttribute("version", "2.0.2");
      mservice.setAttribute("responseEncoding", "UTF-8");

      XmlNode portal = new XmlNode("portal");

      portal.setAttribute("name", "handyPortal");

      // The tariff structure version comes first from the preference and then from the manifest
      // meta-data key "tmsv"; if the package cannot be looked up, it stays empty.
      String tsv = AppHelper.getPreference("TARIF_STRUKTUR_VERSION");

      if (!StringUtil.isSet(tsv))
      {
         tsv = "";
         try
         {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                      PackageManager.GET_META_DATA);

            Bundle metaData = appInfo.metaData;

            if (metaData != null) tsv = metaData.getString("tmsv");
         }
         catch (PackageManager.NameNotFoundException ex)
         {
         }
      }
      portal.setAttribute("version", tsv);

      Calendar calendar = Calendar.getInstance();

      // The trigger time is the device's current date and time in the DateFormatter formats,
      // joined by one space.
      String date = DateFormatter.formatDate(calendar) + " "
                + DateFormatter.formatTime(calendar);

      portal.setAttribute("triggerTime", date);

      XmlNode dt = new XmlNode("data");

      portal.addChild(dt);

      mservice.addChild(portal);

      AppInfo appInfo = new AppInfo(this.context);

      XmlNode device = new XmlNode("device");

      device.setAttribute("deviceId", appInfo.getDeviceId());
      device.setAttribute("deviceName", appInfo.getDeviceName());
      device.setAttribute("deviceTyp", appInfo.getDeviceType());
      device.setAttribute("osVersion", appInfo.getOsVersion());
      device.setAttribute("appVersion", appInfo.getAppVersion());
      device.setAttribute("appName", appInfo.getAppName());

      mservice.addChild(device);

      XmlNode processes = new XmlNode("processes");

      XmlNode prc = new XmlNode("process");

      prc.setAttribute("id", "proc01");
      // Uses the language code of the device's default locale, for example "de".
      prc.setAttribute("lang", Locale.getDefault().getLanguage());
      prc.setAttribute("act", process);
      prc.setAttribute("appVersion", appInfo.getAppVersion());

      XmlNode identityEx = new XmlNode("ident");

      // The alias goes in as element text; for anonymous calls it is empty.
      identityEx.addChild(new XmlNode("alias", alias));

      XmlNode scodeEx = new XmlNode("scode", pin);
      scodeEx.setAttribute("type", pinType);
      identityEx.addChild(scodeEx);

      prc.addChild(identityEx);

      XmlNode dataNode;

      // With data present, DateUtil.encodeData builds the payload from data and key, and the
      // result is parsed as XML. Without data, key itself is placed raw inside the data element,
      // so it must be text or well-formed XML.
      if (data != null)
      {
         dataNode = new XmlNode("data");
         XmlNode content = XmlNode.parse(DateUtil.encodeData(data, key, null, null));

         dataNode.addChild(content);
      }
      else
         dataNode = XmlNode.parse("<data>" + key + "</data>");

      prc.addChild(dataNode);

      // Extra processes are added only when the alias is not empty and the main process is none of
      // the ten listed. Example: generic.TicketErwerbsProzess with an alias set yields the main
      // process plus news (mnp) and tariff version (gtv), but no ticket sync (sts).
      processes.addChild(prc);
      // Zusätzliche Prozesse (News, Ticket-Abgleich, Tarifversion) anhängen
      if (process.compareTo("generic.FreischaltenProzess")     != 0 &&
          process.compareTo("generic.DownloadProzess")         != 0 &&
          process.compareTo("generic.ChangePinProzess")        != 0 &&
          process.compareTo("generic.ResendAnswerProzess")     != 0 &&
          process.compareTo("web.ManageNewsProcess")           != 0 &&
          process.compareTo("generic.SyncTicketStoreProzess")  != 0 &&
          process.compareTo("generic.TarifVersionProzess")     != 0 &&
          process.compareTo("generic.ListOrganisationProzess") != 0 &&
          process.compareTo("generic.ResolvePointProzess")     != 0 &&
          process.compareTo("generic.DirektPaymentProcess")    != 0 &&
          alias.length() > 0)
      {
         if (process.compareTo("web.ManageNewsProcess") != 0)
            // encodeData takes the value first and the tag second
            processes.addChild(buildProcess("web.ManageNewsProcess", "mnp",
                      alias, "", "0", DateUtil.encodeData(alias, "alias", null, null)));

         if (process.compareTo("generic.TicketErwerbsProzess")    != 0 &&
         	process.compareTo("generic.SyncTicketStoreProzess")   != 0 &&
         	process.compareTo("generic.TicketBestaetigungProzess")!= 0)
            processes.addChild(buildProcess("generic.SyncTicketStoreProzess", "sts",
                      alias, "", "0", ""));

         // The tariff-version request carries the active KVP id from the "HTD" preferences, or -1
         // if none is stored.
         if (process.compareTo("generic.TarifVersionProzess")  != 0)
            processes.addChild(buildProcess("generic.TarifVersionProzess", "gtv",
                      alias, "", "0", "<getVersion kvpId=\"" +
                      this.context.getSharedPreferences("HTD", 0).getInt("ACTIVE_KVP", -1) +
                      "\"/>"));
      }

      mservice.addChild(processes);

      return (mservice.toString());
   }

   /**********************************************************************************************************************/

   private XmlNode buildProcess(String process, String id, String alias,
             String scode, String type, String data)
   {
      // Extra processes always send an empty scode of type "0" and wrap their data, parsed as XML,
      // in a data element; unlike the main process they carry no appVersion attribute.
      XmlNode prc = new XmlNode("process");

      prc.setAttribute("id", id);
      prc.setAttribute("lang", Locale.getDefault().getLanguage());
      prc.setAttribute("act", process);

      XmlNode identityEx = new XmlNode("ident");

      identityEx.addChild(new XmlNode("alias", alias));

      XmlNode scodeEx = new XmlNode("scode", scode);
      scodeEx.setAttribute("type", type);
      identityEx.addChild(scodeEx);

      prc.addChild(identityEx);

      XmlNode dataNode;

      dataNode = new XmlNode("data");
      XmlNode content = XmlNode.parse(data);

      dataNode.addChild(content);

      prc.addChild(dataNode);

      return (prc);
   }

   /**********************************************************************************************************************/

   public String getAlias()
   {
      return alias;
   }

   /**********************************************************************************************************************/

   public List getAttachments() {
		return attachments;
	}

	public void setAttachments(List attachments) {
		this.attachments = attachments;
	}

   public String getPin()
   {
       // Prepares the pin again on each call, so an empty pin is looked up in the preferences at
       // call time.
       return preparePin(this.pin);
   }
   
   public String getProcess()
   {
		return this.process;
	}

   public String getKey()
   {
	   return this.key;
	}
}

/**********************************************************************************************************************/
