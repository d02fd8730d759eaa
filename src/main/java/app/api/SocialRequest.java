/*
 * Runs the service's social and image commands and turns their XML replies into plain maps. Each
 * SocialCommand carries the wire name that is sent as the command. fetchAttributes and
 * fetchElements store the command, send it synchronously with credentials through ApiRequest, then
 * parse responseDocument by that same stored command, so requestCommand must be set before
 * sending. parseResponseAttributes reads attributes of the Response element, and
 * parseResponseElements gathers child elements into lists of attribute maps. A SocialListener,
 * when set, receives the attribute map or the error text from onRequestCompleted.
 */
package app.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SocialRequest extends ApiRequest {
    /**
     * Receives the outcome from onRequestCompleted: onResult with the attribute map on success,
     * onError with errorMessage otherwise.
     */
    public interface SocialListener {
        void onResult(HashMap<String, String> data, SocialCommand command);
        void onError(String message);
    }

    /**
     * The command of the latest fetch. Both parsers branch on it, so it must match the reply being
     * parsed.
     */
    private SocialCommand requestCommand;
    private SocialListener resultListener = null;

    /**
     * Each constant maps to the command string sent to the server. Some wire names differ from the
     * constant name; for example, CommandReportMovieIncorrectData sends
     * ReportMovieElementIncorrectData.
     */
    public enum SocialCommand {
        CommandChangeUserDetails("ChangeUserDetails"),
        CommandSearchUsers("SearchUsers"),
        CommandGetFriends("GetFriends"),
        CommandAddFriend("AddFriend"),
        CommandApproveFriend("ApproveFriend"),
        CommandCancelFriendship("CancelFriendship"),
        CommandGetFriendUserCollectionSections("GetFriendUserCollectionSections"),
        CommandGetFriendUserCollection("GetFriendUserCollection"),
        CommandCancelFriendRequest("CancelFriendRequest"),
        CommandResendFriendRequest("ResendFriendRequest"),
        CommandIgnoreFriendRequest("IgnoreFriendRequest"),
        CommandBlockFriendRequest("BlockFriendRequest"),
        CommandGetTitleStatusOfFriends("GetTitleStatusOfFriends"),
        CommandGetMovieStatusOfFriends("GetMovieStatusOfFriends"),
        CommandCheckUserCollection("CheckUserCollection"),
        CommandReportMissingDiscTitle("ReportMissingDiscTitle"),
        CommandReportMissingMovie("ReportMissingMovie"),
        CommandReportMissingTVSeries("ReportMissingTVSeries"),
        CommandReportMovieIncorrectData("ReportMovieElementIncorrectData"),
        CommandLoadMovieBackdrops("LoadMovieBackdrops"),
        CommandLoadMoviePosters("LoadMoviePosters"),
        CommandLoadSerieBackdrops("LoadSerieBackdrops"),
        CommandLoadSeriePosters("LoadSeriePosters"),
        CommandRateMovieImage("RateMovieImage"),
        CommandRateTVImage("RateTVImage"),
        CommandContributeMovieImageLanguage("ContributeMovieImageLanguage"),
        CommandTransferCollection("TransferCollection");

        private final String wireName;

        SocialCommand(String wireName) {
            this.wireName = wireName;
        }

        public String getWireName() {
            return wireName;
        }
    }

    /**
     * Chooses which Response attributes to read by command: status for the three missing-item
     * reports, user summary fields for CheckUserCollection, and synchronization and count fields
     * for every other command. Absent attributes are left out rather than mapped to null, so a
     * CheckUserCollection reply with only Name and MovieCount gives a two-entry map. Only the
     * first Response element is read, and it must exist.
     */
    private HashMap<String, String> parseResponseAttributes(Document responseData) {
        List<String> names;
        if (requestCommand == SocialCommand.CommandReportMissingDiscTitle
                || requestCommand == SocialCommand.CommandReportMissingMovie
                || requestCommand == SocialCommand.CommandReportMissingTVSeries) {
            names = Collections.singletonList("status");
        } else if (requestCommand == SocialCommand.CommandCheckUserCollection) {
            names = Arrays.asList("Name", "Avatar", "TitleCount", "SeriesCount", "MovieCount");
        } else {
            names = Arrays.asList("SynchronizedDate", "ClientVersion", "UserPoints", "TitleCount", "SeriesCount", "MovieCount");
        }

        HashMap<String, String> result = new HashMap<>(4);

        Node responseElements = responseData.getElementsByTagName("Response").item(0);
        for(String attrName : names) {
            // getNamedItem matches attribute names exactly, so the lookup for "status" does not
            // find "Status".
            Node attrNode = responseElements.getAttributes().getNamedItem(attrName);
            if (attrNode != null) {
                result.put(attrName, attrNode.getNodeValue());
            }
        }

        return result;
    }

    /**
     * Builds lists of attribute maps for list and image commands, each keyed by a fixed lower-case
     * name; any other command yields an empty map. Tag names are compared in lower case. Text
     * nodes such as whitespace have names like #text, so they never match and are skipped.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> parseResponseElements(Document responseData) {
        Node parseNode;
        Node childNode;
        int x, y, z;

        HashMap<String, ArrayList<HashMap<String, String>>> response = new HashMap<>();

        Node responseElements = responseData.getElementsByTagName("Response").item(0);
        // SearchUsers: each Users child of Response gives a users list of its User children.
        // Example: <Response><Users><User name="a"/></Users></Response> gives {users=[{name=a}]}.
        if (requestCommand == SocialCommand.CommandSearchUsers) {
            for(x = 0; x < responseElements.getChildNodes().getLength(); x++) {
                parseNode = responseElements.getChildNodes().item(x);
                if (parseNode.getNodeName().toLowerCase().equals("users")) {
                    ArrayList<HashMap<String, String>> elements = new ArrayList<>();
                    // The list is stored before it is filled, so a Users element with no User
                    // children still yields an empty users list. A second Users element would
                    // replace the first list.
                    response.put("users", elements);
                    for(y = 0; y < parseNode.getChildNodes().getLength(); y++) {
                        childNode = parseNode.getChildNodes().item(y);
                        if (childNode.getNodeName().toLowerCase().equals("user")) {
                            HashMap<String, String> values = new HashMap<>();
                            for(z = 0; z < childNode.getAttributes().getLength(); z++) {
                                Node attrNode = childNode.getAttributes().item(z);
                                // Attributes are copied with their XML names, so these keys keep
                                // the server's casing, unlike the fixed list keys.
                                values.put(attrNode.getNodeName(), attrNode.getNodeValue());
                            }
                            elements.add(values);
                        }
                    }
                }
            }
        } else if (requestCommand == SocialCommand.CommandGetFriends) {
            // GetFriends reads two sibling containers: Friends with Friend entries into friends,
            // and Requests with Request entries into requests. A container missing from the reply
            // leaves its key absent.
            for(x = 0; x < responseElements.getChildNodes().getLength(); x++) {
                parseNode = responseElements.getChildNodes().item(x);
                if (parseNode.getNodeName().toLowerCase().equals("friends")) {
                    ArrayList<HashMap<String, String>> elements = new ArrayList<>();
                    response.put("friends", elements);
                    for(y = 0; y < parseNode.getChildNodes().getLength(); y++) {
                        childNode = parseNode.getChildNodes().item(y);
                        if (childNode.getNodeName().toLowerCase().equals("friend")) {
                            HashMap<String, String> values = new HashMap<>();
                            for(z = 0; z < childNode.getAttributes().getLength(); z++) {
                                Node attrNode = childNode.getAttributes().item(z);
                                values.put(attrNode.getNodeName(), attrNode.getNodeValue());
                            }
                            elements.add(values);
                        }
                    }
                } else if (parseNode.getNodeName().toLowerCase().equals("requests")) {
                    ArrayList<HashMap<String, String>> elements = new ArrayList<>();
                    response.put("requests", elements);
                    for(y = 0; y < parseNode.getChildNodes().getLength(); y++) {
                        childNode = parseNode.getChildNodes().item(y);
                        if (childNode.getNodeName().toLowerCase().equals("request")) {
                            HashMap<String, String> values = new HashMap<>();
                            for(z = 0; z < childNode.getAttributes().getLength(); z++) {
                                Node attrNode = childNode.getAttributes().item(z);
                                values.put(attrNode.getNodeName(), attrNode.getNodeValue());
                            }
                            elements.add(values);
                        }
                    }
                }
            }
        } else if (requestCommand == SocialCommand.CommandGetFriendUserCollectionSections) {
            // Sections containers with Section children go into sections, under the same rules as
            // users.
            for(x = 0; x < responseElements.getChildNodes().getLength(); x++) {
                parseNode = responseElements.getChildNodes().item(x);
                if (parseNode.getNodeName().toLowerCase().equals("sections")) {
                    ArrayList<HashMap<String, String>> elements = new ArrayList<>();
                    response.put("sections", elements);
                    for(y = 0; y < parseNode.getChildNodes().getLength(); y++) {
                        childNode = parseNode.getChildNodes().item(y);
                        if (childNode.getNodeName().toLowerCase().equals("section")) {
                            HashMap<String, String> values = new HashMap<>();
                            for(z = 0; z < childNode.getAttributes().getLength(); z++) {
                                Node attrNode = childNode.getAttributes().item(z);
                                values.put(attrNode.getNodeName(), attrNode.getNodeValue());
                            }
                            elements.add(values);
                        }
                    }
                }
            }
        } else if (requestCommand == SocialCommand.CommandGetFriendUserCollection) {
            // Elements containers with Element children go into elements, under the same rules as
            // users.
            for(x = 0; x < responseElements.getChildNodes().getLength(); x++) {
                parseNode = responseElements.getChildNodes().item(x);
                if (parseNode.getNodeName().toLowerCase().equals("elements")) {
                    ArrayList<HashMap<String, String>> elements = new ArrayList<>();
                    response.put("elements", elements);
                    for(y = 0; y < parseNode.getChildNodes().getLength(); y++) {
                        childNode = parseNode.getChildNodes().item(y);
                        if (childNode.getNodeName().toLowerCase().equals("element")) {
                            HashMap<String, String> values = new HashMap<>();
                            for(z = 0; z < childNode.getAttributes().getLength(); z++) {
                                Node attrNode = childNode.getAttributes().item(z);
                                values.put(attrNode.getNodeName(), attrNode.getNodeValue());
                            }
                            elements.add(values);
                        }
                    }
                }
            }
        } else if (requestCommand == SocialCommand.CommandGetTitleStatusOfFriends) {
            // Status elements are read directly under Response, with no container. statuses is
            // always present and is empty when none are found.
            ArrayList<HashMap<String, String>> elements = new ArrayList<>();
            response.put("statuses", elements);
            for(x = 0; x < responseElements.getChildNodes().getLength(); x++) {
                parseNode = responseElements.getChildNodes().item(x);
                if (parseNode.getNodeName().toLowerCase().equals("status")) {
                    HashMap<String, String> values = new HashMap<>();
                    for(z = 0; z < parseNode.getAttributes().getLength(); z++) {
                        Node attrNode = parseNode.getAttributes().item(z);
                        values.put(attrNode.getNodeName(), attrNode.getNodeValue());
                    }
                    elements.add(values);
                }
            }
        } else if (requestCommand == SocialCommand.CommandGetMovieStatusOfFriends) {
            // Same shape as GetTitleStatusOfFriends: direct Status children, with statuses always
            // present.
            ArrayList<HashMap<String, String>> elements = new ArrayList<>();
            response.put("statuses", elements);
            for(x = 0; x < responseElements.getChildNodes().getLength(); x++) {
                parseNode = responseElements.getChildNodes().item(x);
                if (parseNode.getNodeName().toLowerCase().equals("status")) {
                    HashMap<String, String> values = new HashMap<>();
                    for(z = 0; z < parseNode.getAttributes().getLength(); z++) {
                        Node attrNode = parseNode.getAttributes().item(z);
                        values.put(attrNode.getNodeName(), attrNode.getNodeValue());
                    }
                    elements.add(values);
                }
            }
        } else if (requestCommand == SocialCommand.CommandLoadMoviePosters || requestCommand == SocialCommand.CommandLoadSeriePosters) {
            // getElementsByTagName searches all descendants and matches case exactly. Poster is
            // tried first, and poster only when there is no Poster, so in a reply with mixed
            // casing only the capitalized tags are read.
            NodeList imageNodes = ((Element)responseElements).getElementsByTagName("Poster");
            if (imageNodes.getLength() == 0) {
                imageNodes = ((Element)responseElements).getElementsByTagName("poster");
            }
            // posters is added only when at least one image was found, unlike statuses, so callers
            // must allow for the key being absent.
            if (imageNodes.getLength() > 0) {
                ArrayList<HashMap<String, String>> elements = new ArrayList<>();
                response.put("posters", elements);
                for(x = 0; x < imageNodes.getLength(); x++) {
                    Node attrNode;
                    parseNode = imageNodes.item(x);
                    HashMap<String, String> values = new HashMap<>();
                    for(z = 0; z < parseNode.getAttributes().getLength(); z++) {
                        attrNode = parseNode.getAttributes().item(z);
                        values.put(attrNode.getNodeName(), attrNode.getNodeValue());
                    }
                    elements.add(values);
                }
            }
        } else if (requestCommand == SocialCommand.CommandLoadMovieBackdrops || requestCommand == SocialCommand.CommandLoadSerieBackdrops) {
            // Backdrops follow the poster rules, using Backdrop first and backdrop as the
            // alternative.
            NodeList imageNodes = ((Element)responseElements).getElementsByTagName("Backdrop");
            if (imageNodes.getLength() == 0) {
                imageNodes = ((Element)responseElements).getElementsByTagName("backdrop");
            }
            if (imageNodes.getLength() > 0) {
                ArrayList<HashMap<String, String>> elements = new ArrayList<>();
                response.put("backdrops", elements);
                for(x = 0; x < imageNodes.getLength(); x++) {
                    Node attrNode;
                    parseNode = imageNodes.item(x);
                    HashMap<String, String> values = new HashMap<>();
                    for(z = 0; z < parseNode.getAttributes().getLength(); z++) {
                        attrNode = parseNode.getAttributes().item(z);
                        values.put(attrNode.getNodeName(), attrNode.getNodeValue());
                    }
                    elements.add(values);
                }
            }
        }

        return response;
    }

    /**
     * Runs when a send posts its completion through a captured handler. Only attributes are
     * delivered, even for commands whose data parseResponseElements would return.
     */
    @Override
    protected void onRequestCompleted() {
        if (resultListener != null) {
            // errorMessage is null only after a successful reply, so onResult never receives a
            // failed request's document.
            if (errorMessage == null) {
                resultListener.onResult(parseResponseAttributes(responseDocument), requestCommand);
            } else {
                resultListener.onError(errorMessage);
            }
        }
    }

    /**
     * Blocks on the calling thread with loggedIn true, so the stored username and password are
     * sent. Returns the attribute map on success. On failure, including a failed handshake, it
     * appends errorMessage to the buffer, which must then be non-null, and returns null.
     */
    public HashMap<String, String> fetchAttributes(SocialCommand command, HashMap<String, String> params, StringBuffer errorMessageBuffer, int timeout) {
        requestCommand = command;
        sendSync(command.getWireName(), params, true, timeout);

        if (errorMessage == null) {
            return parseResponseAttributes(responseDocument);
        } else {
            errorMessageBuffer.append(errorMessage);
            return null;
        }
    }

    /**
     * Same flow as fetchAttributes, but returns the element lists. A command with no branch in
     * parseResponseElements gives an empty map, not null.
     */
    public HashMap<String, ArrayList<HashMap<String, String>>> fetchElements(SocialCommand command, HashMap<String, String> params, StringBuffer errorMessageBuffer, int timeout) {
        requestCommand = command;
        sendSync(command.getWireName(), params, true, timeout);

        if (errorMessage == null) {
            return parseResponseElements(responseDocument);
        } else {
            errorMessageBuffer.append(errorMessage);
            return null;
        }
    }
}
