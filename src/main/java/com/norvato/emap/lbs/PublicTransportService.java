/*
 * Turns XML replies about public transport into GeoFeature arrays and into journey, route-path and
 * timetable objects. Each public method passes its arguments to one call on the shared accesser,
 * gets back a DOM Document or null, and walks it with getElementsByTagName on q1-prefixed tag
 * names. Every method climbs the same ladder. A null document or a missing q1:Code yields the
 * fixed fallback literal, a q1:Code other than "1" yields the server's q1:Message, and only "1"
 * builds real results. Handled failures come back as a feature named "Message" that holds a
 * "Message" attribute, so callers must look for that shape.
 */
package com.norvato.emap.lbs;

import com.norvato.emap.obj.PublicTrnasportJourney;
import com.norvato.emap.obj.PublicTrnasportRoutePathInfo;
import com.norvato.emap.obj.PublicTrnasportRouteTimeTable;
import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.geometry.GeoPoint;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * getElementsByTagName compares against the whole qualified tag name, so every lookup in this
 * class matches only elements written with the literal prefix q1. A reply that binds the same
 * namespace to another prefix matches nothing here.
 */
public class PublicTransportService {
  /**
   * Holds no per-call state and is shared by all methods of one instance; each method calls it
   * once and reads a null return as no reply. The field is public, so it can be swapped after
   * construction, and later calls then use the new accesser.
   */
  public PublicTransportSerivceAccesser accesser = new PublicTransportSerivceAccesser();

  /**
   * Builds one feature per flight. The feature name is the trimmed q1:AirlineCompany text, and the
   * RouteType argument is copied onto every feature. The AirlineCompany attribute is trimmed too,
   * while the other eight fields are taken untrimmed from tags of the same name.
   */
  public GeoFeature[] GetAirlineRoutesByStationID(String StationID, String RouteType, 
    String OtherStationID, String StartTime, String EndTime) {
    // A null document stands for no reply and leads to the fallback at the outermost else.
    Document doc = this.accesser.GetAirlineRoutesByStationID(StationID, RouteType, 
      OtherStationID, StartTime, EndTime);
    // Left unassigned here; each of the five branches below assigns it exactly once.
    GeoFeature[] routes;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      // Node type 1 is Node.ELEMENT_NODE. The "*" lookup lists every descendant element in
      // document order, so item(0) is the first element under the root, and the reply must contain
      // at least one such element.
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        // With no q1:Code the reply is not treated as a status envelope, and the fixed fallback
        // literal is used instead of a server message.
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          // The status is the value of the first child node of the first q1:Code, compared
          // exactly, so " 1" or "01" counts as failure and goes to the q1:Message branch.
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            // q1:Count sets both the array size and the loop bound. Integer.valueOf does not trim,
            // so text such as " 3" throws NumberFormatException. A count of 0 gives an empty
            // array, not a message.
            int count = Integer.valueOf(root
              .getElementsByTagName("q1:Count")
              .item(0)
              .getTextContent())
              .intValue();
            // Each list spans the whole document, so entry i of one list is paired with entry i of
            // the others only by document order. Every list must hold at least count elements; if
            // a flight omits one tag, every later flight takes the next flight's value for that
            // field.
            NodeList AirlineCompany = 
              root.getElementsByTagName("q1:AirlineCompany");
            NodeList FlightNumber = 
              root.getElementsByTagName("q1:FlightNumber");
            NodeList DepartStationName = 
              root.getElementsByTagName("q1:DepartStationName");
            NodeList ArriveStationName = 
              root.getElementsByTagName("q1:ArriveStationName");
            NodeList ScheduleTime = 
              root.getElementsByTagName("q1:ScheduleTime");
            NodeList ActualTime = 
              root.getElementsByTagName("q1:ActualTime");
            NodeList Status = root.getElementsByTagName("q1:Status");
            NodeList Terminal = root.getElementsByTagName("q1:Terminal");
            NodeList Gate = root.getElementsByTagName("q1:Gate");

            // Example: with count 2, routes[1] takes the second q1:AirlineCompany, the second
            // q1:FlightNumber and so on for all nine lists.
            routes = new GeoFeature[count];
            for (int i = 0; i < count; i++) {
              routes[i] = new GeoFeature(AirlineCompany
                .item(i).getTextContent().trim());
              // RouteType is the caller's argument, not a value read from the reply, so every
              // feature from one call carries the same value.
              routes[i].addAttribute("RouteType", 
                RouteType);
              routes[i].addAttribute("AirlineCompany", 
                AirlineCompany.item(i).getTextContent()
                .trim());
              routes[i].addAttribute("FlightNumber", 
                FlightNumber.item(i).getTextContent());
              routes[i].addAttribute("DepartStationName", 
                DepartStationName.item(i).getTextContent());
              routes[i].addAttribute("ArriveStationName", 
                ArriveStationName.item(i).getTextContent());
              routes[i].addAttribute("ScheduleTime", 
                ScheduleTime.item(i).getTextContent());
              routes[i].addAttribute("ActualTime", 
                ActualTime.item(i).getTextContent());
              routes[i].addAttribute("Status", 
                Status.item(i).getTextContent());
              routes[i].addAttribute("Terminal", 
                Terminal.item(i).getTextContent());
              routes[i].addAttribute("Gate", 
                Gate.item(i).getTextContent());
            }
          }
          else
          {
            // The server reported a non-success code. The single result carries the text of the
            // first q1:Message, which must be present in such replies.
            routes = new GeoFeature[1];
            routes[0] = new GeoFeature(
              "Message");
            routes[0].addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          // The reply has no q1:Code at all, so it gets the same fixed literal as a null document.
          routes = new GeoFeature[1];
          routes[0] = new GeoFeature("Message");
          routes[0]
            .addAttribute("Message", 
            "伺服器暫無回應 請稍候查詢");
        }
      }
      else
      {
        // Reached when the node-type test fails; like the non-success branch, it reads the first
        // q1:Message.
        routes = new GeoFeature[1];
        routes[0] = new GeoFeature("Message");
        routes[0].addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else
    {
      // No document at all: one Message feature holding the fixed fallback literal.
      routes = new GeoFeature[1];
      routes[0] = new GeoFeature("Message");
      routes[0]
        .addAttribute("Message", 
        "伺服器暫無回應 請稍候查詢");
    }

    // Never null at this point. The length is count on success and 1 on each failure path.
    return routes;
  }

  /**
   * Builds one feature per city, pairing the i-th q1:SysName (trimmed, used as the name) with the
   * i-th q1:SysId (untrimmed, stored as Id). Takes no arguments and uses the same status ladder as
   * the other methods.
   */
  public GeoFeature[] GetCityList() {
    Document doc = this.accesser.GetCityList();
    GeoFeature[] cities;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            // Only the first q1:Count is read. Name and id elements beyond that count are ignored,
            // while fewer than count stops the loop with an exception.
            int count = Integer.valueOf(root
              .getElementsByTagName("q1:Count")
              .item(0)
              .getTextContent())
              .intValue();
            NodeList SysName = root.getElementsByTagName("q1:SysName");
            NodeList SysId = root.getElementsByTagName("q1:SysId");

            // Example: count 3 with names A, B, C and ids 1, 2, 3 gives features A with Id=1, B
            // with Id=2 and C with Id=3.
            cities = new GeoFeature[count];
            for (int i = 0; i < count; i++) {
              cities[i] = new GeoFeature(SysName.item(i)
                .getTextContent().trim());
              cities[i].addAttribute("Id", 
                SysId.item(i).getTextContent());
            }
          }
          else
          {
            // Non-success code: the server's first q1:Message becomes the only entry.
            cities = new GeoFeature[1];
            cities[0] = new GeoFeature("Message");
            cities[0].addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          // No q1:Code element: the fixed fallback literal.
          cities = new GeoFeature[1];
          cities[0] = new GeoFeature("Message");
          cities[0]
            .addAttribute("Message", 
            "伺服器暫無回應 請稍候查詢");
        }
      }
      else
      {
        cities = new GeoFeature[1];
        cities[0] = new GeoFeature("Message");
        cities[0].addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else
    {
      // No document: the same single-entry fallback shape as every other array method.
      cities = new GeoFeature[1];
      cities[0] = new GeoFeature("Message");
      cities[0]
        .addAttribute("Message", 
        "伺服器暫無回應 請稍候查詢");
    }

    return cities;
  }

  /**
   * Builds features exactly as GetCityList does, and also copies the caller's Category onto each
   * feature so every result records which category was asked for.
   */
  public GeoFeature[] GetCompanyByCategory(String Category) {
    Document doc = this.accesser.GetCompanyByCategory(Category);
    GeoFeature[] companies;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            // Sizes the result array; each of the two parallel lists must hold at least this many
            // elements.
            int count = Integer.valueOf(root
              .getElementsByTagName("q1:Count")
              .item(0)
              .getTextContent())
              .intValue();
            NodeList SysName = root.getElementsByTagName("q1:SysName");
            NodeList SysId = root.getElementsByTagName("q1:SysId");

            companies = new GeoFeature[count];
            for (int i = 0; i < count; i++) {
              companies[i] = new GeoFeature(SysName.item(i)
                .getTextContent().trim());
              // Category is the argument echoed back, not a value taken from the reply.
              companies[i].addAttribute("Category", Category);
              companies[i].addAttribute("Id", 
                SysId.item(i).getTextContent());
            }
          }
          else
          {
            companies = new GeoFeature[1];
            companies[0] = new GeoFeature("Message");
            companies[0].addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          companies = new GeoFeature[1];
          companies[0] = new GeoFeature("Message");
          companies[0]
            .addAttribute("Message", 
            "伺服器暫無回應 請稍候查詢");
        }
      }
      else
      {
        companies = new GeoFeature[1];
        companies[0] = new GeoFeature("Message");
        companies[0].addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else
    {
      companies = new GeoFeature[1];
      companies[0] = new GeoFeature("Message");
      companies[0]
        .addAttribute("Message", 
        "伺服器暫無回應 請稍候查詢");
    }

    return companies;
  }

  /**
   * Builds one feature per q1:SysId and pairs q1:Time and q1:Direction with it by position. Both
   * the feature name and the Id attribute come from SysId, and only the name is trimmed.
   */
  public GeoFeature[] GetEBusInfo(String Routeid, String Stationid) {
    Document doc = this.accesser.GetEBusInfo(Routeid, Stationid);
    GeoFeature[] Info;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            // Bounds the loop over three parallel lists, each of which must hold at least this
            // many elements.
            int Count = Integer.valueOf(root
              .getElementsByTagName("q1:Count")
              .item(0)
              .getTextContent())
              .intValue();
            NodeList SysId = root.getElementsByTagName("q1:SysId");
            NodeList Time = root.getElementsByTagName("q1:Time");
            NodeList Direction = root.getElementsByTagName("q1:Direction");

            Info = new GeoFeature[Count];
            for (int i = 0; i < Count; i++) {
              // The name and Id come from the same node: text " 12 " gives the name "12" but the
              // Id " 12 ".
              Info[i] = new GeoFeature(SysId.item(i)
                .getTextContent().trim());
              Info[i].addAttribute("Id", 
                SysId.item(i).getTextContent());
              Info[i].addAttribute("Time", 
                Time.item(i).getTextContent());
              Info[i].addAttribute("Direction", 
                Direction.item(i).getTextContent());
            }
          }
          else
          {
            // Failure entries use the same Message shape as the other array methods, so callers
            // can handle them alike.
            Info = new GeoFeature[1];
            Info[0] = new GeoFeature("Message");
            Info[0].addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          Info = new GeoFeature[1];
          Info[0] = new GeoFeature("Message");
          Info[0]
            .addAttribute("Message", "伺服器暫無回應 請稍候查詢");
        }
      }
      else
      {
        Info = new GeoFeature[1];
        Info[0] = new GeoFeature("Message");
        Info[0].addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else
    {
      Info = new GeoFeature[1];
      Info[0] = new GeoFeature("Message");
      Info[0].addAttribute("Message", "伺服器暫無回應 請稍候查詢");
    }

    return Info;
  }

  /**
   * Plans trips between two coordinates. Returns one journey for each non-empty
   * q1:PublicTrnasportJourney; each journey holds stations with point geometry, routes with an
   * optional schedule, and paths as lists of point strings. Unlike the feature methods, every
   * handled failure, including a count of 0, returns a one-journey array whose Routes[0] is a
   * Message feature.
   */
  public PublicTrnasportJourney[] GetPublicTransportRouting(String Category, double StartX, double StartY, double EndX, double EndY) {
    Document doc = this.accesser.GetPublicTransportRouting(Category, StartX, StartY, EndX, EndY);
    PublicTrnasportJourney[] Journey;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            // The server's total, taken before empty journey elements are subtracted below.
            int Count = Integer.valueOf(root
              .getElementsByTagName("q1:Count")
              .item(0)
              .getTextContent())
              .intValue();
            // A count of zero is answered with the fallback literal inside a placeholder journey,
            // not with an empty array.
            if (Count != 0) {
              NodeList JourneyList = 
                root.getElementsByTagName("q1:PublicTrnasportJourney");
              int i;
              // empty journey elements are not counted
              for (i = 0; i < JourneyList.getLength(); i++) {
                // getFirstChild() is null only for an element with no child nodes at all. An
                // element that holds only whitespace text has a text child, so it still counts as
                // non-empty.
                if (JourneyList.item(i).getFirstChild() == null) {
                  // Example: count 3 with elements [full, empty, full] drops Count to 2, so two
                  // journeys are built.
                  Count--;
                }
              }
              // Sized after the subtraction, so no slot stays null when the reply contains empty
              // journeys.
              Journey = new PublicTrnasportJourney[Count];
              // Journeys are taken from the front of JourneyList. Empty ones are skipped, so the
              // first Count non-empty elements are the ones read.
              int n = 0;
              // n walks JourneyList while i walks the result array; both step together, and the
              // inner while moves n past empty elements. Trace for [full, empty, full]: i=0 reads
              // n=0; i=1 starts at n=1, moves to n=2 and reads that element.
              for (i = 0; i < Count; i++, n++) {
                // If q1:Count does not exceed the number of journey elements, at least Count
                // non-empty elements remain after the subtraction, so n stays inside the list.
                while (JourneyList.item(n).getFirstChild() == null) {
                  n++;
                }
                Element jItem = 
                  (Element)JourneyList.item(n);

                // Searching jItem rather than root keeps stations, routes and paths scoped to this
                // journey. The station count becomes the constructor's second argument, and
                // Stations[j] is filled for each j below that count.
                NodeList StationList = jItem.getElementsByTagName("q1:Station");
                // The first constructor argument is the transfer count, parsed from the first
                // child of the first q1:TransferCount. That element must be non-empty and hold
                // plain integer text.
                Journey[i] = new PublicTrnasportJourney(
                  Integer.valueOf(jItem
                  .getElementsByTagName(
                  "q1:TransferCount")
                  .item(0)
                  .getFirstChild()
                  .getTextContent())
                  .intValue(), StationList
                  .getLength());

                // Stored as raw text of the first child, untrimmed.
                Journey[i].TransferRoute = jItem
                  .getElementsByTagName(
                  "q1:TransferRoute")
                  .item(0)
                  .getFirstChild()
                  .getTextContent();

                // TotalTime and TotalPrice must be integer text; a value such as 12.5 makes
                // Integer.valueOf throw NumberFormatException.
                Journey[i].TotalTime = Integer.valueOf(
                  jItem.getElementsByTagName(
                  "q1:TotalTime")
                  .item(0)
                  .getFirstChild()
                  .getTextContent())
                  .intValue();

                Journey[i].TotalPrice = Integer.valueOf(
                  jItem.getElementsByTagName(
                  "q1:TotalPrice")
                  .item(0)
                  .getFirstChild()
                  .getTextContent())
                  .intValue();

                // Reused as the index for the station, route and path loops of this journey.
                int j;
                for (j = 0; j < StationList
                  .getLength(); j++) {
                  // Inside each q1:Station, item(0) takes that station's first match for every
                  // tag. Each of SysName, SysId, County, Town, SysX and SysY must be present and
                  // non-empty, because getFirstChild() is dereferenced.
                  Element sItem = 
                    (Element)StationList.item(j);
                  Journey[i].Stations[j] = new GeoFeature(
                    sItem.getElementsByTagName(
                    "q1:SysName")
                    .item(0)
                    .getFirstChild()
                    .getTextContent()
                    .trim());

                  Journey[i].Stations[j]
                    .addAttribute(
                    "Id", 
                    sItem.getElementsByTagName(
                    "q1:SysId")
                    .item(0)
                    .getFirstChild()
                    .getTextContent());

                  Journey[i].Stations[j]
                    .addAttribute(
                    "County", 
                    sItem.getElementsByTagName(
                    "q1:County")
                    .item(0)
                    .getFirstChild()
                    .getTextContent());

                  Journey[i].Stations[j]
                    .addAttribute(
                    "Town", 
                    sItem.getElementsByTagName(
                    "q1:Town")
                    .item(0)
                    .getFirstChild()
                    .getTextContent());

                  // X and Y are stored as strings first and read back by setGeometry below, so
                  // they must be written before that call.
                  Journey[i].Stations[j]
                    .addAttribute(
                    "X", 
                    sItem.getElementsByTagName(
                    "q1:SysX")
                    .item(0)
                    .getFirstChild()
                    .getTextContent());

                  Journey[i].Stations[j]
                    .addAttribute(
                    "Y", 
                    sItem.getElementsByTagName(
                    "q1:SysY")
                    .item(0)
                    .getFirstChild()
                    .getTextContent());

                  // The GeoPoint is built as (X, Y) from the stored attributes. Text that is not
                  // numeric makes Double.parseDouble throw NumberFormatException.
                  Journey[i]
                    .Stations[j]
                    .setGeometry(new GeoPoint(
                    Double.parseDouble(Journey[i].Stations[j]
                    .getAttributeValue("X")), 
                    Double.parseDouble(Journey[i].Stations[j]
                    .getAttributeValue("Y"))));
                }

                // q1:Route matches only that exact tag, not q1:TransferRoute, because the lookup
                // compares whole names. Routes[j] is filled by position, so the journey's Routes
                // array needs a slot for every route element.
                NodeList RouteList = 
                  jItem.getElementsByTagName("q1:Route");
                for (j = 0; j < RouteList.getLength(); j++) {
                  Element rItem = 
                    (Element)RouteList.item(j);
                  // Name, Id, Category, Time and Price of each route come from the first match
                  // inside that q1:Route element, and each must have a child node.
                  Journey[i].Routes[j] = new GeoFeature(
                    rItem.getElementsByTagName(
                    "q1:SysName").item(0)
                    .getFirstChild()
                    .getTextContent()
                    .trim());

                  Journey[i].Routes[j]
                    .addAttribute("Id", 
                    rItem.getElementsByTagName(
                    "q1:SysId")
                    .item(0)
                    .getFirstChild()
                    .getTextContent());

                  Journey[i]
                    .Routes[j]
                    .addAttribute(
                    "Category", 
                    rItem.getElementsByTagName(
                    "q1:Category")
                    .item(0)
                    .getFirstChild()
                    .getTextContent());

                  Journey[i]
                    .Routes[j]
                    .addAttribute(
                    "Time", 
                    rItem.getElementsByTagName(
                    "q1:Time")
                    .item(0)
                    .getFirstChild()
                    .getTextContent());

                  Journey[i]
                    .Routes[j]
                    .addAttribute(
                    "Price", 
                    rItem.getElementsByTagName(
                    "q1:Price")
                    .item(0)
                    .getFirstChild()
                    .getTextContent());
                  // Schedule is optional. The q1:Schedule element must exist, but when it is empty
                  // the attribute is left off rather than set to an empty string.
                  Node Schedule;
                  if ((Schedule = rItem
                    .getElementsByTagName(
                    "q1:Schedule").item(0)
                    .getFirstChild()) != null) {
                    Journey[i].Routes[j]
                      .addAttribute(
                      "Schedule", 
                      Schedule
                      .getTextContent());
                  }
                }
                // Each q1:Path becomes one list of its q1:string texts in document order, and the
                // lists are added to Paths in path order. Example: paths with points a, b, c and
                // then d, e add [a, b, c] and then [d, e].
                NodeList PathList = 
                  jItem.getElementsByTagName("q1:Path");
                for (j = 0; j < PathList.getLength(); j++) {
                  NodeList Points = 
                    ((Element)PathList.item(j))
                    .getElementsByTagName("q1:string");
                  ArrayList<String> PointsList = 
                    new ArrayList<>();
                  for (int k = 0; k < Points
                    .getLength(); k++) {
                    PointsList.add(Points
                      .item(k)
                      .getTextContent());
                  }
                  Journey[i].Paths
                    .add(PointsList);
                }
              }
            } else {
              // Count-0 case: one placeholder journey built with 0 transfers and 0 stations, whose
              // first route slot carries the fallback literal.
              Journey = new PublicTrnasportJourney[] {
                new PublicTrnasportJourney(0, 0) };
              Journey[0].Routes[0] = new GeoFeature(
                "Message");
              Journey[0].Routes[0]
                .addAttribute("Message", 
                "伺服器暫無回應 請稍候查詢");
            }
          }
          else {
            // The server's message goes into Routes[0] of the placeholder journey, which is where
            // callers read any failure text for this method.
            Journey = new PublicTrnasportJourney[] {
              new PublicTrnasportJourney(0, 0) };
            Journey[0].Routes[0] = new GeoFeature(
              "Message");
            Journey[0].Routes[0]
              .addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          Journey = new PublicTrnasportJourney[] {
            new PublicTrnasportJourney(0, 0) };
          Journey[0].Routes[0] = new GeoFeature(
            "Message");
          Journey[0].Routes[0]
            .addAttribute("Message", 
            "伺服器暫無回應 請稍候查詢");
        }
      }
      else {
        // Node-type failure: a placeholder journey holding the first q1:Message.
        Journey = new PublicTrnasportJourney[] {
          new PublicTrnasportJourney(0, 0) };
        Journey[0].Routes[0] = new GeoFeature("Message");
        Journey[0].Routes[0].addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else {
      // No document: a placeholder journey with the fallback literal, the same as the count-0
      // case.
      Journey = new PublicTrnasportJourney[] { new PublicTrnasportJourney(0, 
        0) };
      Journey[0].Routes[0] = new GeoFeature("Message");
      Journey[0].Routes[0]
        .addAttribute("Message", 
        "伺服器暫無回應 請稍候查詢");
    }

    // The length is the number of non-empty journeys on success and 1 on every handled failure.
    return Journey;
  }

  /**
   * Lists routes for a station. Builds one feature per q1:SysName, echoes Category, and pairs
   * Name, Id and Company with it by position. Time comes from q1:Time when the reply has any;
   * otherwise every feature gets an empty Time, so the attribute is always present.
   */
  public GeoFeature[] GetRoutesByStationID(String Category, String StationId, String GetEBusInfo) {
    Document doc = this.accesser.GetRoutesByStationID(Category, StationId, GetEBusInfo);
    GeoFeature[] routes;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            int count = Integer.valueOf(root
              .getElementsByTagName("q1:Count")
              .item(0)
              .getTextContent())
              .intValue();
            // SysName is used twice: trimmed as the feature name and untrimmed as the Name
            // attribute.
            NodeList SysName = root.getElementsByTagName("q1:SysName");
            NodeList SysId = root.getElementsByTagName("q1:SysId");
            NodeList Company = root.getElementsByTagName("q1:Company");
            NodeList Time = root.getElementsByTagName("q1:Time");
            routes = new GeoFeature[count];
            // The choice is made once for the whole reply. If any q1:Time exists, every route
            // reads Time by index, so the reply then needs at least count of them.
            if (Time.getLength() != 0) {
              for (int i = 0; i < count; i++) {
                routes[i] = new GeoFeature(SysName
                  .item(i).getTextContent().trim());
                routes[i].addAttribute("Category", Category);
                routes[i].addAttribute("Name", 
                  SysName.item(i).getTextContent());
                routes[i].addAttribute("Id", 
                  SysId.item(i).getTextContent());
                routes[i].addAttribute("Company", 
                  Company.item(i).getTextContent());
                routes[i].addAttribute("Time", 
                  Time.item(i).getTextContent());
              }
              // The early return skips the second loop; both loops fill the same array.
              return routes;
            }
            // Reached only when the reply has no q1:Time anywhere.
            for (int i = 0; i < count; i++)
            {
              routes[i] = new GeoFeature(SysName.item(i)
                .getTextContent().trim());
              routes[i].addAttribute("Category", Category);
              routes[i].addAttribute("Name", 
                SysName.item(i).getTextContent());
              routes[i].addAttribute("Id", 
                SysId.item(i).getTextContent());
              routes[i].addAttribute("Company", 
                Company.item(i).getTextContent());
              routes[i].addAttribute("Time", "");
            }
          }
          else
          {
            routes = new GeoFeature[1];
            routes[0] = new GeoFeature("Message");
            routes[0]
              .addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          routes = new GeoFeature[1];
          routes[0] = new GeoFeature("Message");
          routes[0]
            .addAttribute("Message", 
            "伺服器暫無回應 請稍候查詢");
        }
      }
      else
      {
        routes = new GeoFeature[1];
        routes[0] = new GeoFeature("Message");
        routes[0].addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else
    {
      routes = new GeoFeature[1];
      routes[0] = new GeoFeature("Message");
      routes[0]
        .addAttribute("Message", 
        "伺服器暫無回應 請稍候查詢");
    }

    return routes;
  }

  /**
   * Finds routes between two stations. All nine arguments go to the accesser, and only Category is
   * copied back onto the results. Each feature gets eight positional fields, all untrimmed: Name,
   * Id, Type, Time, Price, DepartTime, ArriveTime and DateType.
   */
  public GeoFeature[] GetRoutesByTwoStations(String Category, String DepartStationId, String ArriveStationId, String Date, String TrainTypeInput, String FirstDepartTime, String LastDepartTime, String FirstArriveTime, String LastArriveTime)
  {
    Document doc = this.accesser.GetRoutesByTwoStations(Category, DepartStationId, ArriveStationId, 
      Date, TrainTypeInput, FirstDepartTime, LastDepartTime, 
      FirstArriveTime, LastArriveTime);
    GeoFeature[] routes;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            int count = Integer.valueOf(root
              .getElementsByTagName("q1:Count")
              .item(0)
              .getTextContent())
              .intValue();
            // Eight parallel lists. If one route lacks a field, every later route takes its
            // neighbour's value for that field, because the pairing is only by position.
            NodeList SysName = root.getElementsByTagName("q1:SysName");
            NodeList SysId = root.getElementsByTagName("q1:SysId");
            NodeList Type = root.getElementsByTagName("q1:Type");
            NodeList Time = root.getElementsByTagName("q1:Time");
            NodeList Price = root.getElementsByTagName("q1:Price");
            NodeList DepartTime = 
              root.getElementsByTagName("q1:DepartTime");
            NodeList ArriveTime = 
              root.getElementsByTagName("q1:ArriveTime");
            NodeList DateType = root.getElementsByTagName("q1:DateType");

            // Example: count 2 gives two features; the second takes the second element of each of
            // the eight lists.
            routes = new GeoFeature[count];
            for (int i = 0; i < count; i++) {
              routes[i] = new GeoFeature(SysName
                .item(i).getTextContent().trim());
              routes[i].addAttribute("Category", Category);
              routes[i].addAttribute("Name", 
                SysName.item(i).getTextContent());
              routes[i].addAttribute("Id", 
                SysId.item(i).getTextContent());
              routes[i].addAttribute("Type", 
                Type.item(i).getTextContent());
              routes[i].addAttribute("Time", 
                Time.item(i).getTextContent());
              routes[i].addAttribute("Price", 
                Price.item(i).getTextContent());
              routes[i].addAttribute("DepartTime", 
                DepartTime.item(i).getTextContent());
              routes[i].addAttribute("ArriveTime", 
                ArriveTime.item(i).getTextContent());
              routes[i].addAttribute("DateType", 
                DateType.item(i).getTextContent());
            }
          }
          else
          {
            routes = new GeoFeature[1];
            routes[0] = new GeoFeature("Message");
            routes[0].addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          routes = new GeoFeature[1];
          routes[0] = new GeoFeature("Message");
          routes[0]
            .addAttribute("Message", 
            "伺服器暫無回應 請稍候查詢");
        }
      }
      else
      {
        routes = new GeoFeature[1];
        routes[0] = new GeoFeature("Message");
        routes[0].addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else
    {
      routes = new GeoFeature[1];
      routes[0] = new GeoFeature("Message");
      routes[0]
        .addAttribute("Message", 
        "伺服器暫無回應 請稍候查詢");
    }

    return routes;
  }

  /**
   * Searches routes by keyword within an area or company. Echoes Category and stores Id and
   * Company by position. It sets no Name attribute, so the route name exists only as the trimmed
   * feature name.
   */
  public GeoFeature[] GetRoutesByKeyword(String Category, String AreaID_CompanyID, String Keyword) {
    Document doc = this.accesser.GetRoutesByKeyword(Category, AreaID_CompanyID, Keyword);
    GeoFeature[] routes;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            int count = Integer.valueOf(root
              .getElementsByTagName("q1:Count")
              .item(0)
              .getTextContent())
              .intValue();
            NodeList SysName = root.getElementsByTagName("q1:SysName");
            NodeList SysId = root.getElementsByTagName("q1:SysId");
            NodeList Company = root.getElementsByTagName("q1:Company");

            // Each of the three lists must hold at least count elements, or the loop fails at the
            // first missing index.
            routes = new GeoFeature[count];
            for (int i = 0; i < count; i++) {
              routes[i] = new GeoFeature(SysName
                .item(i).getTextContent().trim());
              routes[i].addAttribute("Category", Category);
              routes[i].addAttribute("Id", 
                SysId.item(i).getTextContent());
              routes[i].addAttribute("Company", 
                Company.item(i).getTextContent());
            }
          }
          else
          {
            routes = new GeoFeature[1];
            routes[0] = new GeoFeature("Message");
            routes[0].addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          routes = new GeoFeature[1];
          routes[0] = new GeoFeature("Message");
          routes[0]
            .addAttribute("Message", 
            "伺服器暫無回應 請稍候查詢");
        }
      }
      else
      {
        routes = new GeoFeature[1];
        routes[0] = new GeoFeature("Message");
        routes[0].addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else
    {
      routes = new GeoFeature[1];
      routes[0] = new GeoFeature("Message");
      routes[0]
        .addAttribute("Message", 
        "伺服器暫無回應 請稍候查詢");
    }

    return routes;
  }

  /**
   * Returns both directions of a route. Stations are read from the first q1:stations_forward and
   * the first q1:stations_backward; except for Boat, path point strings are read from the first
   * q1:path_forward and the first q1:path_backward. No q1:Count is read; the object is sized from
   * the two SysName counts, so the other per-station lists of each direction must be at least that
   * long.
   */
  public PublicTrnasportRoutePathInfo GetRoutePathInfoByRouteID(String Category, int RouteId) {
    Document doc = this.accesser.GetRoutePathInfoByRouteID(Category, RouteId);
    PublicTrnasportRoutePathInfo route;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            // Only item(0) of each container is used, so a second forward or backward block in the
            // reply is ignored.
            NodeList StationsForward = 
              root.getElementsByTagName("q1:stations_forward");
            NodeList StationsBackward = 
              root.getElementsByTagName("q1:stations_backward");
            NodeList PathForward = root.getElementsByTagName("q1:path_forward");
            NodeList PathBackward = root.getElementsByTagName("q1:path_backward");

            // Both name lists are read first to size the result. The other per-station lists come
            // from the forward block now and are rebuilt from the backward block later.
            NodeList FSysName = ((Element)StationsForward
              .item(0)).getElementsByTagName("q1:SysName");
            NodeList BSysName = ((Element)StationsBackward
              .item(0)).getElementsByTagName("q1:SysName");
            NodeList SysId = ((Element)StationsForward
              .item(0)).getElementsByTagName("q1:SysId");
            NodeList Time = ((Element)StationsForward
              .item(0)).getElementsByTagName("q1:Time");
            NodeList County = ((Element)StationsForward
              .item(0)).getElementsByTagName("q1:County");
            NodeList Town = ((Element)StationsForward
              .item(0)).getElementsByTagName("q1:Town");
            NodeList SysX = ((Element)StationsForward
              .item(0)).getElementsByTagName("q1:SysX");
            NodeList SysY = ((Element)StationsForward
              .item(0)).getElementsByTagName("q1:SysY");
            NodeList Sort = ((Element)StationsForward
              .item(0)).getElementsByTagName("q1:Sort");

            // The constructor takes the forward and backward station counts, for example 12 and 11
            // slots; each loop below fills exactly its own count.
            route = new PublicTrnasportRoutePathInfo(FSysName
              .getLength(), BSysName
              .getLength());
            int i;
            // Whether Time is copied is decided per direction, by whether that block has any
            // q1:Time at all. Without one, the stations of that direction simply have no Time
            // attribute.
            if (Time.getLength() != 0) {
              for (i = 0; i < FSysName.getLength(); i++) {
                route.StationsForward[i] = new GeoFeature(FSysName
                  .item(i).getTextContent().trim());
                route.StationsForward[i].addAttribute("Id", 
                  SysId.item(i).getTextContent());
                route.StationsForward[i].addAttribute("Time", 
                  Time.item(i).getTextContent());
                route.StationsForward[i].addAttribute("County", 
                  County.item(i).getTextContent());
                route.StationsForward[i].addAttribute("Town", 
                  Town.item(i).getTextContent());
                route.StationsForward[i].addAttribute("X", 
                  SysX.item(i).getTextContent());
                route.StationsForward[i].addAttribute("Y", 
                  SysY.item(i).getTextContent());
                route.StationsForward[i].addAttribute("Sort", 
                  Sort.item(i).getTextContent());
              }
            }
            else
            {
              for (i = 0; i < FSysName.getLength(); i++)
              {
                route.StationsForward[i] = new GeoFeature(FSysName
                  .item(i).getTextContent().trim());
                route.StationsForward[i].addAttribute("Id", 
                  SysId.item(i).getTextContent());
                route.StationsForward[i].addAttribute("County", 
                  County.item(i).getTextContent());
                route.StationsForward[i].addAttribute("Town", 
                  Town.item(i).getTextContent());
                route.StationsForward[i].addAttribute("X", 
                  SysX.item(i).getTextContent());
                route.StationsForward[i].addAttribute("Y", 
                  SysY.item(i).getTextContent());
                route.StationsForward[i].addAttribute("Sort", 
                  Sort.item(i).getTextContent());
              }
            }
            // These reassignments must come before the backward loops; without them the backward
            // stations would take Id, Time and coordinates from the forward block.
            SysId = ((Element)StationsBackward.item(0))
              .getElementsByTagName("q1:SysId");
            Time = ((Element)StationsBackward.item(0))
              .getElementsByTagName("q1:Time");
            County = ((Element)StationsBackward.item(0))
              .getElementsByTagName("q1:County");
            Town = ((Element)StationsBackward.item(0))
              .getElementsByTagName("q1:Town");
            SysX = ((Element)StationsBackward.item(0))
              .getElementsByTagName("q1:SysX");
            SysY = ((Element)StationsBackward.item(0))
              .getElementsByTagName("q1:SysY");
            Sort = ((Element)StationsBackward.item(0))
              .getElementsByTagName("q1:Sort");
            if (Time.getLength() != 0) {
              for (i = 0; i < BSysName.getLength(); i++) {
                route.StationsBackward[i] = new GeoFeature(BSysName
                  .item(i).getTextContent().trim());
                route.StationsBackward[i].addAttribute("Id", 
                  SysId.item(i).getTextContent());
                route.StationsBackward[i].addAttribute("Time", 
                  Time.item(i).getTextContent());
                route.StationsBackward[i].addAttribute("County", 
                  County.item(i).getTextContent());
                route.StationsBackward[i].addAttribute("Town", 
                  Town.item(i).getTextContent());
                route.StationsBackward[i].addAttribute("X", 
                  SysX.item(i).getTextContent());
                route.StationsBackward[i].addAttribute("Y", 
                  SysY.item(i).getTextContent());
                route.StationsBackward[i].addAttribute("Sort", 
                  Sort.item(i).getTextContent());
              }
            }
            else
            {
              for (i = 0; i < BSysName.getLength(); i++)
              {
                route.StationsBackward[i] = new GeoFeature(BSysName
                  .item(i).getTextContent().trim());
                route.StationsBackward[i].addAttribute("Id", 
                  SysId.item(i).getTextContent());
                route.StationsBackward[i].addAttribute("County", 
                  County.item(i).getTextContent());
                route.StationsBackward[i].addAttribute("Town", 
                  Town.item(i).getTextContent());
                route.StationsBackward[i].addAttribute("X", 
                  SysX.item(i).getTextContent());
                route.StationsBackward[i].addAttribute("Y", 
                  SysY.item(i).getTextContent());
                route.StationsBackward[i].addAttribute("Sort", 
                  Sort.item(i).getTextContent());
              }
            }
            // Boat routes skip both paths, so PathForward and PathBackward receive nothing from
            // this method. The comparison is exact and case-sensitive.
            if (!Category.equals("Boat")) {
              // Every q1:string under the forward path becomes one entry, in order, and stays a
              // string; nothing is parsed into numbers here.
              NodeList Point = ((Element)PathForward
                .item(0)).getElementsByTagName("q1:string");
              for (i = 0; i < Point.getLength(); i++) {
                route.PathForward.add(Point
                  .item(i).getTextContent());
              }
              Point = ((Element)PathBackward.item(0))
                .getElementsByTagName("q1:string");
              for (i = 0; i < Point.getLength(); i++) {
                route.PathBackward.add(Point
                  .item(i).getTextContent());
              }
            }
          }
          else
          {
            // Failure shape for this method: a 1-by-1 object with the message in
            // StationsForward[0]. StationsBackward[0] is not set by this method.
            route = new PublicTrnasportRoutePathInfo(1, 1);
            route.StationsForward[0] = new GeoFeature("Message");
            route.StationsForward[0].addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          route = new PublicTrnasportRoutePathInfo(1, 1);
          route.StationsForward[0] = new GeoFeature("Message");
          route.StationsForward[0]
            .addAttribute("Message", "伺服器暫無回應 請稍候查詢");
        }
      }
      else
      {
        route = new PublicTrnasportRoutePathInfo(1, 1);
        route.StationsForward[0] = new GeoFeature("Message");
        route.StationsForward[0].addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else
    {
      route = new PublicTrnasportRoutePathInfo(1, 1);
      route.StationsForward[0] = new GeoFeature("Message");
      route.StationsForward[0]
        .addAttribute("Message", "伺服器暫無回應 請稍候查詢");
    }

    return route;
  }

  /**
   * Returns a flat list of a route's stations, with Id, Time, County, Town, X, Y and Sort paired
   * by position across the whole reply. Unlike the path method, it needs a q1:Time for every
   * station and sets no geometry, so X and Y stay strings.
   */
  public GeoFeature[] GetRouteTimeInfoByRouteID(String Category, int RouteId) {
    Document doc = this.accesser.GetRouteTimeInfoByRouteID(Category, RouteId);
    GeoFeature[] routes;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            int count = Integer.valueOf(root
              .getElementsByTagName("q1:Count")
              .item(0)
              .getTextContent())
              .intValue();
            NodeList SysName = root.getElementsByTagName("q1:SysName");
            NodeList SysId = root.getElementsByTagName("q1:SysId");
            NodeList Time = root.getElementsByTagName("q1:Time");
            NodeList County = root.getElementsByTagName("q1:County");
            NodeList Town = root.getElementsByTagName("q1:Town");
            NodeList SysX = root.getElementsByTagName("q1:SysX");
            NodeList SysY = root.getElementsByTagName("q1:SysY");
            NodeList Sort = root.getElementsByTagName("q1:Sort");
            // Example: count 3 yields three features; the third one reads item(2) of all eight
            // lists.
            routes = new GeoFeature[count];
            for (int i = 0; i < count; i++) {
              routes[i] = new GeoFeature(SysName
                .item(i).getTextContent().trim());
              routes[i].addAttribute("Id", 
                SysId.item(i).getTextContent());
              routes[i].addAttribute("Time", 
                Time.item(i).getTextContent());
              routes[i].addAttribute("County", 
                County.item(i).getTextContent());
              routes[i].addAttribute("Town", 
                Town.item(i).getTextContent());
              routes[i].addAttribute("X", 
                SysX.item(i).getTextContent());
              routes[i].addAttribute("Y", 
                SysY.item(i).getTextContent());
              routes[i].addAttribute("Sort", 
                Sort.item(i).getTextContent());
            }
          }
          else
          {
            routes = new GeoFeature[1];
            routes[0] = new GeoFeature("Message");
            routes[0].addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          routes = new GeoFeature[1];
          routes[0] = new GeoFeature("Message");
          routes[0]
            .addAttribute("Message", 
            "伺服器暫無回應 請稍候查詢");
        }
      }
      else
      {
        routes = new GeoFeature[1];
        routes[0] = new GeoFeature("Message");
        routes[0].addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else
    {
      routes = new GeoFeature[1];
      routes[0] = new GeoFeature("Message");
      routes[0]
        .addAttribute("Message", 
        "伺服器暫無回應 請稍候查詢");
    }

    return routes;
  }

  /**
   * Builds a timetable: optional Photo and Description on the Route feature, plus three flat
   * string lists (DateType, Time and DepartStation), each in document order. No q1:Count is read;
   * the list lengths come from the reply itself.
   */
  public PublicTrnasportRouteTimeTable GetRouteTimeTableByRouteID(int RouteId) {
    Document doc = this.accesser.GetRouteTimeTableByRouteID(RouteId);
    PublicTrnasportRouteTimeTable Information;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            NodeList Photo = root.getElementsByTagName("q1:Photo");
            NodeList Description = 
              root.getElementsByTagName("q1:Description");
            NodeList DateType = root.getElementsByTagName("q1:DateType");
            NodeList Time = root.getElementsByTagName("q1:Time");
            NodeList DepartStation = 
              root.getElementsByTagName("q1:DepartStation");

            // The Route feature is named TimeTable on success and Message on every failure path.
            Information = new PublicTrnasportRouteTimeTable(
              "TimeTable");
            // Photo and Description are added only when the first element has a child, so an empty
            // tag leaves the attribute off. The element itself must exist.
            if (Photo.item(0).getFirstChild() != null) {
              Information.Route.addAttribute("Photo", Photo
                .item(0).getTextContent());
            }
            if (Description.item(0).getFirstChild() != null) {
              Information.Route.addAttribute("Description", 
                Description.item(0).getTextContent());
            }
            int i;
            // The three lists are filled independently, so their lengths can differ; nothing here
            // pairs entry k of one list with entry k of another.
            if (DateType != null) {
              for (i = 0; i < DateType.getLength(); i++) {
                Information.DateType.add(DateType
                  .item(i).getTextContent());
              }
            }
            if (Time != null) {
              for (i = 0; i < Time.getLength(); i++) {
                Information.Time.add(Time
                  .item(i).getTextContent());
              }
            }
            if (DepartStation != null)
              for (i = 0; i < DepartStation.getLength(); i++)
                Information.DepartStation.add(DepartStation
                  .item(i).getTextContent());
          }
          else {
            Information = new PublicTrnasportRouteTimeTable(
              "Message");
            Information.Route.addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          Information = new PublicTrnasportRouteTimeTable(
            "Message");
          Information.Route.addAttribute("Message", 
            "伺服器暫無回應 請稍候查詢");
        }
      }
      else {
        Information = new PublicTrnasportRouteTimeTable(
          "Message");
        Information.Route.addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else {
      Information = new PublicTrnasportRouteTimeTable(
        "Message");
      Information.Route.addAttribute("Message", 
        "伺服器暫無回應 請稍候查詢");
    }

    return Information;
  }

  /**
   * Lists the stations of one category with Id, County, Town, X, Y, a Photo string and point
   * geometry. MRT names are split into Company, Route and station name; other categories keep the
   * trimmed SysName as the feature name.
   */
  public GeoFeature[] GetStationsByCategory(String Category) {
    Document doc = this.accesser.GetStationsByCategory(Category);
    GeoFeature[] stations;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            int count = Integer.valueOf(root
              .getElementsByTagName("q1:Count")
              .item(0)
              .getTextContent())
              .intValue();
            NodeList SysName = root.getElementsByTagName("q1:SysName");
            NodeList SysId = root.getElementsByTagName("q1:SysId");
            NodeList County = root.getElementsByTagName("q1:County");
            NodeList Town = root.getElementsByTagName("q1:Town");
            NodeList SysX = root.getElementsByTagName("q1:SysX");
            NodeList SysY = root.getElementsByTagName("q1:SysY");
            NodeList Photo = root.getElementsByTagName("q1:Photo");

            // Sized by q1:Count; the photo list may be shorter than this, the other six lists may
            // not.
            stations = new GeoFeature[count];
            // An exact, case-sensitive match on MRT decides the naming scheme for the whole reply.
            if (Category.equals("MRT")) {
              for (int i = 0; i < count; i++) {
                // MRT names hold company, route and station in one string
                String Allname = 
                  SysName.item(i).getTextContent().trim();
                // Company is the first two characters, so the trimmed name needs at least two.
                String Company = 
                  Allname.substring(0, 2);
                // Route runs from index 2 through the first ']', which must sit at index 1 or
                // later, or substring throws. Example: "AB[R1]  Foo" gives Company "AB" and Route
                // "[R1]".
                String Route = 
                  Allname.substring(
                  2, 
                  Allname.indexOf("]") + 1);
                // The station name starts two characters after the first space. In "AB[R1]  Foo"
                // the first space is at index 6, so the name is "Foo", from index 8. With no
                // space, indexOf returns -1 and the name is the whole string from index 1.
                String Station = Allname.substring(
                  Allname.indexOf(" ") + 2);
                stations[i] = new GeoFeature(Station);
                stations[i].addAttribute("Category", Category);
                stations[i].addAttribute("Company", Company);
                stations[i].addAttribute("Route", Route);
                stations[i].addAttribute("Id", 
                  SysId.item(i).getTextContent());
                stations[i].addAttribute("County", 
                  County.item(i).getTextContent());
                stations[i].addAttribute("Town", 
                  Town.item(i).getTextContent());
                stations[i].addAttribute("X", 
                  SysX.item(i).getTextContent());
                stations[i].addAttribute("Y", 
                  SysY.item(i).getTextContent());
                // For MRT the first q1:Photo in the reply is used for every station, so all MRT
                // features from one reply share one Photo value.
                if (Photo.item(0) != null) {
                  NodeList string = ((Element)Photo
                    .item(0)).getElementsByTagName(
                    "q1:string");
                  // The loop joins all but the last q1:string, each followed by ';', and the last
                  // is appended bare: a, b, c give "a;b;c", and a single "a" gives "a". At least
                  // one q1:string is needed, because item(getLength()-1) is dereferenced.
                  String photoURL = "";
                  for (int j = 0; j < string
                    .getLength() - 1; j++) {
                    photoURL = photoURL + 
                      string.item(j)
                      .getTextContent() + ";";
                  }

                  photoURL = photoURL + 
                    string.item(
                    string.getLength() - 1)
                    .getTextContent();
                  // Only a fully empty join becomes the literal none, the same value used when no
                  // photo element exists. Two empty strings give ";", which is kept as is.
                  if (photoURL.equals(""))
                    stations[i].addAttribute("Photo", 
                      "none");
                  else
                    stations[i].addAttribute("Photo", 
                      photoURL);
                }
                else {
                  stations[i].addAttribute("Photo", 
                    "none");
                }
                // The geometry is parsed back from the X and Y attributes just stored, so those
                // must hold numeric text.
                stations[i]
                  .setGeometry(new GeoPoint(
                  Double.parseDouble(stations[i]
                  .getAttributeValue("X")), 
                  Double.parseDouble(stations[i]
                  .getAttributeValue("Y"))));
              }
            }
            else
            {
              // Non-MRT stations keep the trimmed SysName unchanged as the feature name.
              for (int i = 0; i < count; i++) {
                stations[i] = new GeoFeature(SysName
                  .item(i).getTextContent().trim());
                stations[i].addAttribute("Category", 
                  Category);
                stations[i].addAttribute("Id", 
                  SysId.item(i).getTextContent());
                stations[i].addAttribute("County", 
                  County.item(i).getTextContent());
                stations[i].addAttribute("Town", 
                  Town.item(i).getTextContent());
                stations[i].addAttribute("X", 
                  SysX.item(i).getTextContent());
                stations[i].addAttribute("Y", 
                  SysY.item(i).getTextContent());
                if (Photo.item(i) != null) {
                  // Outside MRT, the i-th q1:Photo pairs with the i-th station. A station without
                  // its own q1:Photo gets "none".
                  NodeList string = ((Element)Photo
                    .item(i)).getElementsByTagName(
                    "q1:string");
                  String photoURL = "";
                  for (int j = 0; j < string
                    .getLength() - 1; j++) {
                    photoURL = photoURL + 
                      string.item(j)
                      .getTextContent() + ";";
                  }

                  // Same join as in the MRT branch, but over this station's own q1:Photo.
                  photoURL = photoURL + 
                    string.item(
                    string.getLength() - 1)
                    .getTextContent();
                  if (photoURL.equals(""))
                    stations[i].addAttribute("Photo", 
                      "none");
                  else
                    stations[i].addAttribute("Photo", 
                      photoURL);
                }
                else {
                  stations[i].addAttribute("Photo", 
                    "none");
                }
                stations[i]
                  .setGeometry(new GeoPoint(
                  Double.parseDouble(stations[i]
                  .getAttributeValue("X")), 
                  Double.parseDouble(stations[i]
                  .getAttributeValue("Y"))));
              }
            }
          }
          else {
            stations = new GeoFeature[1];
            stations[0] = new GeoFeature("Message");
            stations[0]
              .addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          stations = new GeoFeature[1];
          stations[0] = new GeoFeature("Message");
          stations[0]
            .addAttribute("Message", 
            "伺服器暫無回應 請稍候查詢");
        }
      }
      else
      {
        stations = new GeoFeature[1];
        stations[0] = new GeoFeature("Message");
        stations[0].addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else
    {
      stations = new GeoFeature[1];
      stations[0] = new GeoFeature("Message");
      stations[0]
        .addAttribute("Message", 
        "伺服器暫無回應 請稍候查詢");
    }

    return stations;
  }

  /**
   * Finds stations near lon/lat for a category, with the same fields and photo join as the non-MRT
   * branch of GetStationsByCategory, and Category echoed from the argument. lon and lat only go to
   * the accesser; the stored coordinates come from SysX and SysY.
   */
  public GeoFeature[] GetStationsByLoc(double lon, double lat, String Category) {
    Document doc = this.accesser.GetStationsByLoc(lon, lat, Category);
    GeoFeature[] stations;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            int count = Integer.valueOf(root
              .getElementsByTagName("q1:Count")
              .item(0)
              .getTextContent())
              .intValue();
            NodeList SysName = root.getElementsByTagName("q1:SysName");
            NodeList SysId = root.getElementsByTagName("q1:SysId");
            NodeList County = root.getElementsByTagName("q1:County");
            NodeList Town = root.getElementsByTagName("q1:Town");
            NodeList SysX = root.getElementsByTagName("q1:SysX");
            NodeList SysY = root.getElementsByTagName("q1:SysY");
            NodeList Photo = root.getElementsByTagName("q1:Photo");

            // Each of the six field lists must hold at least count elements; the photo list may be
            // shorter.
            stations = new GeoFeature[count];
            for (int i = 0; i < count; i++) {
              stations[i] = new GeoFeature(SysName
                .item(i).getTextContent().trim());
              stations[i].addAttribute("Category", Category);
              stations[i].addAttribute("Id", 
                SysId.item(i).getTextContent());
              stations[i].addAttribute("County", 
                County.item(i).getTextContent());
              stations[i].addAttribute("Town", 
                Town.item(i).getTextContent());
              stations[i].addAttribute("X", 
                SysX.item(i).getTextContent());
              stations[i].addAttribute("Y", 
                SysY.item(i).getTextContent());
              // Photos pair with stations by position. With fewer q1:Photo elements than stations,
              // the trailing stations get none.
              if (Photo.item(i) != null) {
                NodeList string = ((Element)Photo
                  .item(i)).getElementsByTagName(
                  "q1:string");
                String photoURL = "";
                for (int j = 0; j < string
                  .getLength() - 1; j++) {
                  photoURL = photoURL + 
                    string.item(j)
                    .getTextContent() + ";";
                }

                // Appending the last string without a separator keeps the result free of a
                // trailing ';'.
                photoURL = photoURL + 
                  string.item(
                  string.getLength() - 1)
                  .getTextContent();
                if (photoURL.equals(""))
                  stations[i].addAttribute("Photo", 
                    "none");
                else
                  stations[i].addAttribute("Photo", 
                    photoURL);
              }
              else {
                stations[i].addAttribute("Photo", 
                  "none");
              }
              stations[i]
                .setGeometry(new GeoPoint(
                Double.parseDouble(stations[i]
                .getAttributeValue("X")), 
                Double.parseDouble(stations[i]
                .getAttributeValue("Y"))));
            }
          }
          else {
            stations = new GeoFeature[1];
            stations[0] = new GeoFeature("Message");
            stations[0]
              .addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          stations = new GeoFeature[1];
          stations[0] = new GeoFeature("Message");
          stations[0]
            .addAttribute("Message", 
            "伺服器暫無回應 請稍候查詢");
        }
      }
      else
      {
        stations = new GeoFeature[1];
        stations[0] = new GeoFeature("Message");
        stations[0].addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else
    {
      stations = new GeoFeature[1];
      stations[0] = new GeoFeature("Message");
      stations[0]
        .addAttribute("Message", 
        "伺服器暫無回應 請稍候查詢");
    }

    return stations;
  }

  /**
   * Keyword search for stations in a county, built like GetStationsByLoc, except that Category
   * comes from each q1:Station element's CatetoryID attribute instead of an argument, so one reply
   * can mix categories.
   */
  public GeoFeature[] GetStationsByKeyword(String Category, String CountyID, String Keyword) {
    Document doc = this.accesser.GetStationsByKeyword(Category, CountyID, Keyword);
    GeoFeature[] stations;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            int count = Integer.valueOf(root
              .getElementsByTagName("q1:Count")
              .item(0)
              .getTextContent())
              .intValue();
            // Used only to read the CatetoryID attribute; the i-th q1:Station is paired with the
            // i-th SysName.
            NodeList Station = root.getElementsByTagName("q1:Station");
            NodeList SysName = root.getElementsByTagName("q1:SysName");
            NodeList SysId = root.getElementsByTagName("q1:SysId");
            NodeList County = root.getElementsByTagName("q1:County");
            NodeList Town = root.getElementsByTagName("q1:Town");
            NodeList SysX = root.getElementsByTagName("q1:SysX");
            NodeList SysY = root.getElementsByTagName("q1:SysY");
            NodeList Photo = root.getElementsByTagName("q1:Photo");

            stations = new GeoFeature[count];
            for (int i = 0; i < count; i++) {
              stations[i] = new GeoFeature(SysName
                .item(i).getTextContent().trim());
              // DOM getAttribute returns an empty string when the attribute is absent, so such a
              // station gets an empty Category rather than null.
              stations[i].addAttribute("Category", ((Element)Station.item(i))
                .getAttribute("CatetoryID"));
              stations[i].addAttribute("Id", 
                SysId.item(i).getTextContent());
              stations[i].addAttribute("County", 
                County.item(i).getTextContent());
              stations[i].addAttribute("Town", 
                Town.item(i).getTextContent());
              stations[i].addAttribute("X", 
                SysX.item(i).getTextContent());
              stations[i].addAttribute("Y", 
                SysY.item(i).getTextContent());
              if (Photo.item(i) != null) {
                NodeList string = ((Element)Photo
                  .item(i)).getElementsByTagName(
                  "q1:string");
                String photoURL = "";
                for (int j = 0; j < string
                  .getLength() - 1; j++) {
                  photoURL = photoURL + 
                    string.item(j)
                    .getTextContent() + ";";
                }

                photoURL = photoURL + 
                  string.item(
                  string.getLength() - 1)
                  .getTextContent();
                if (photoURL.equals(""))
                  stations[i].addAttribute("Photo", 
                    "none");
                else
                  stations[i].addAttribute("Photo", 
                    photoURL);
              }
              else {
                stations[i].addAttribute("Photo", 
                  "none");
              }
              stations[i]
                .setGeometry(new GeoPoint(
                Double.parseDouble(stations[i]
                .getAttributeValue("X")), 
                Double.parseDouble(stations[i]
                .getAttributeValue("Y"))));
            }
          }
          else {
            stations = new GeoFeature[1];
            stations[0] = new GeoFeature("Message");
            stations[0]
              .addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          stations = new GeoFeature[1];
          stations[0] = new GeoFeature("Message");
          stations[0]
            .addAttribute("Message", 
            "伺服器暫無回應 請稍候查詢");
        }
      }
      else
      {
        stations = new GeoFeature[1];
        stations[0] = new GeoFeature("Message");
        stations[0].addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else
    {
      stations = new GeoFeature[1];
      stations[0] = new GeoFeature("Message");
      stations[0]
        .addAttribute("Message", 
        "伺服器暫無回應 請稍候查詢");
    }

    return stations;
  }

  /**
   * Returns one feature, not an array: named Price with the first q1:Price text on success, or
   * named Message with a Message attribute on each failure. Only Price is read from the reply; the
   * other arguments only go to the accesser.
   */
  public GeoFeature GetTicketFeeByTwoStations(String Category, int RouteId, int DepartStationId, int ArriveStationId, String TrainTypeInput)
  {
    Document doc = this.accesser.GetTicketFeeByTwoStations(Category, RouteId, 
      DepartStationId, ArriveStationId, TrainTypeInput);
    GeoFeature fee;
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root.getElementsByTagName("*").item(0).getNodeType() == 1) {
        if (root.getElementsByTagName("q1:Code").item(0) != null) {
          if (root
            .getElementsByTagName("q1:Code")
            .item(0)
            .getFirstChild()
            .getNodeValue()
            .equals("1")) {
            fee = new GeoFeature("Price");
            // Only the first q1:Price counts; its text is kept untrimmed and not parsed as a
            // number.
            fee.addAttribute("Price", root
              .getElementsByTagName("q1:Price")
              .item(0)
              .getTextContent());
          }
          else {
            fee = new GeoFeature("Message");
            fee.addAttribute("Message", root
              .getElementsByTagName("q1:Message")
              .item(0)
              .getTextContent());
          }
        }
        else {
          fee = new GeoFeature("Message");
          fee.addAttribute("Message", "伺服器暫無回應 請稍候查詢");
        }
      }
      else {
        fee = new GeoFeature("Message");
        fee.addAttribute("Message", root
          .getElementsByTagName("q1:Message")
          .item(0)
          .getTextContent());
      }
    }
    else {
      fee = new GeoFeature("Message");
      fee.addAttribute("Message", "伺服器暫無回應 請稍候查詢");
    }

    // Never null; success and failure differ only in the feature name, Price or Message.
    return fee;
  }
}
