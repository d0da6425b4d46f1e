/*
 * Serves the admin web interface of a RADIUS server through Spring MVC: the general and PEAP
 * certificate settings, encrypted import and export of the configuration, and create, edit,
 * enable, disable and delete pages for RADIUS clients, IdP API endpoints (shown to users as
 * realms) and CIAM endpoints. Handlers edit the live lists held by the singleton managers in
 * place, then write everything out with ServerConfig.persistProperties. Nearly every handler that
 * changes or edits data first checks that a shared secret is set and otherwise redirects with a
 * toast message or throws. The list and configuration pages wait until the server reports it is
 * running. Exceptions from any handler are turned into an error view by handleError.
 */
package com.branonor.radius.admin.web;

import com.branonor.radius.admin.web.entities.CiamEndpointView;
import com.branonor.radius.admin.web.entities.IdpApiEndpointView;
import com.branonor.radius.core.AcceptIdentifierAttribute;
import com.branonor.radius.core.AcceptStandardAttribute;
import com.branonor.radius.core.AcceptVendorAttribute;
import com.branonor.radius.core.Application;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.CIAMEndpoint;
import com.branonor.radius.core.CIAMEndpointManager;
import com.branonor.radius.core.Endpoint;
import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.IdPEndpointManager;
import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.RadiusClientManager;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.server.SARadiusServer;
import com.branonor.radius.server.exceptions.SACertificateException;

import inet.ipaddr.AddressStringException;
import inet.ipaddr.IPAddressString;
import inet.ipaddr.IPAddressStringParameters;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class MainController {

    /**
     * Error text goes to the error level and the full stack trace only to trace, so the stack
     * trace is logged only when trace logging is on.
     */
    private final static Logger logger = LoggerFactory.getLogger(MainController.class);
    /**
     * Sleep interval for the readiness poll, in milliseconds as Thread.sleep expects.
     */
    private static final int ONE_SECOND = 1000;

    /**
     * Health probe that returns an empty 200 response without touching any configuration.
     */
    @GetMapping(value = "/alive")
    @ResponseBody
    public ResponseEntity alive() {
        return ResponseEntity.ok().build();
    }

    /**
     * Catches exceptions thrown by this controller's handlers, including the RuntimeExceptions
     * thrown for a missing shared secret or a missing upload, and renders the view built by
     * ErrorModelViewFactory instead of a raw server error.
     */
    @ExceptionHandler(Exception.class)
    public ModelAndView handleError(final HttpServletRequest req, Exception e) {
        logger.error("Server error: " + e.getMessage());
        logger.trace("Detailed server error: ", e);
        return new ErrorModelViewFactory().create(req, e);
    }

    /**
     * Spring runs this before every handler, so each view gets the ServerConfig singleton under
     * the default name derived from the type. saveConfigure's ServerConfig argument is resolved
     * from that same model entry, so its form fields are bound onto the singleton itself.
     */
    @ModelAttribute
    public ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

    /**
     * The redirect target is relative, so the root path lands on the GET configuration page.
     */
    @RequestMapping(value = {"/", }, method = RequestMethod.GET)
    public String home() {
        return "redirect:configuration";
    }

    /**
     * Renders the settings page; the stored OIDC handler URL defaults to an empty string so the
     * form field is never null.
     */
    @RequestMapping(value = {"/configuration"}, method = RequestMethod.GET)
    public String getConfigure(Model model, RedirectAttributes redirectAttributes) throws InterruptedException {
        model.addAttribute("allFlows", AuthFlow.ALL_UI_FLOWS);
        // Flash attributes from a redirect, such as a toast set by another handler, are merged
        // after the flow list so the page can show them.
        model.addAllAttributes(redirectAttributes.getFlashAttributes());
        model.addAttribute("activeSection", "configuration");
        model.addAttribute("sharedSecretSet", ServerConfig.getInstance().hasSharedSecretSet());
        model.addAttribute("oidcHandlerBaseUrl", ServerConfig.getInstance().getServerConfig("oidc.handler.base.url", ""));
        // Blocks this request thread until the server is running, so the page is rendered only
        // once the server reports it is up.
        checkIfUDPIsReady();
        return "configuration";
    }

    @RequestMapping(value = {"/importExport"}, method = RequestMethod.GET)
    public String importExport() {
        return "importExport";
    }

    /**
     * Streams the whole configuration, encrypted with the password sent in the form, as a
     * downloadable text file.
     */
    @RequestMapping(value = {"/exportServerConfig"}, method = RequestMethod.POST)
    public void exportServerConfig(final HttpServletRequest request, final HttpServletResponse response) throws IOException, InvalidKeyException {
        logger.debug("Exporting Server Configuration");

        // Thrown rather than redirected, so the caller sees the error view built by handleError
        // instead of a toast.
        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            throw new RuntimeException("Shared Secret must be set prior to any configuration.");
        }

        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", "attachment; filename=defaultRadiusExport.cfg");

        // The export is written as UTF-8 bytes and the stream is closed before the buffer is
        // flushed.
        response.getOutputStream().write(ServerConfig.getInstance().getEncryptedServerConfig(request.getParameter("password")).getBytes(StandardCharsets.UTF_8));
        response.getOutputStream().close();
        response.flushBuffer();
    }


    /**
     * Replaces the configuration from an uploaded encrypted file, decrypted with the form's
     * password field, then shows the settings page again.
     */
    @RequestMapping(value = {"/importServerConfig"}, method = RequestMethod.POST)
    public String importServerConfig(final HttpServletRequest req) throws Exception {
        logger.debug("Importing Server Configuration");

        // The upload must use the multipart field name "file"; without it the handler throws and
        // handleError renders the error view.
        Part partFile = req.getPart("file");

        if (partFile != null) {
            getServerConfig().loadEncryptedServerProperties(partFile.getInputStream(), req.getParameter("password"));
            return "redirect:configuration";
        }

        throw new RuntimeException("Server config file not found");
    }


    /**
     * Saves only the PEAP certificate from the upload; the shared secret check comes first so no
     * certificate is touched without one.
     */
    @RequestMapping(value = {"/peapConfig"}, method = RequestMethod.POST)
    public String savePEAPConfig(final HttpServletRequest request, RedirectAttributes redirectAttributes) throws Exception {
        logger.debug("Saving PEAP Configuration");

        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot save PEAP config without setting Shared Secret first.");
            return "redirect:configuration";
        }

        // The certificate is installed first and the properties written afterwards, so if the
        // upload throws, nothing is persisted.
        persistPEAPConfiguration(request);
        getServerConfig().persistProperties();
        return "redirect:configuration";
    }

    /**
     * Downloads the PEAP server certificate as a PEM attachment.
     */
    @RequestMapping(value = {"/exportPeapCert"}, method = RequestMethod.POST)
    public void exportPeapCert(final HttpServletResponse response, RedirectAttributes redirectAttributes) throws RuntimeException, IOException {
        logger.debug("Exporting PEAP Configuration");

        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            throw new RuntimeException("Cannot export peap cert without setting Shared Secret first.");
        }

        response.setContentType("text/plain");

        // The file is read from SARadiusServer.CERT_PATH on each request, so the download reflects
        // whatever certificate is currently on disk.
        File certFile = new File(SARadiusServer.CERT_PATH);

        // When no certificate file exists the response still completes, but as an empty text/plain
        // body with no attachment header.
        if (certFile.exists()) {
            response.setHeader("Content-Disposition", "attachment; filename=radiusServerCertificate.pem");
            response.getOutputStream().write(Files.readAllBytes(certFile.toPath()));
            response.getOutputStream().close();
        }
        response.flushBuffer();
    }


    /**
     * Saves the general settings. The bound cfg is the ServerConfig singleton, so fields from the
     * form are already applied before this body runs. The PEAP upload is handled first, then the
     * OIDC URL, then properties are persisted and the server refreshed. The page is rendered
     * directly rather than redirected, so its model is rebuilt here.
     */
    @RequestMapping(value = {"/configuration"}, method = RequestMethod.POST)
    public String saveConfigure(@ModelAttribute ServerConfig cfg, Model model, final HttpServletRequest req) throws Exception {
        logger.debug("Saving Radius Configuration");

        // This runs before anything is persisted; an empty upload throws SACertificateException
        // here and skips the save and the server refresh.
        persistPEAPConfiguration(req);

        // The OIDC URL is written only when the form sends the field; a request without it keeps
        // the stored value, while an empty field overwrites it with an empty string.
        String oidcHandlerBaseUrl = req.getParameter("oidcHandlerBaseUrl");
        if (oidcHandlerBaseUrl != null) {
            cfg.addOrUpdateConfiguration("oidc.handler.base.url", oidcHandlerBaseUrl);
        }

        // The properties are persisted before the server is refreshed.
        cfg.persistProperties();

        // After the refresh, the model is filled from cfg so the page shows the saved values.
        Application.refreshRadiusServer();
        model.addAttribute("allFlows", AuthFlow.ALL_UI_FLOWS);
        model.addAttribute("activeSection", "configuration");
        model.addAttribute("sharedSecretSet", cfg.hasSharedSecretSet());
        model.addAttribute("oidcHandlerBaseUrl", cfg.getServerConfig("oidc.handler.base.url", ""));
        model.addAttribute("toastMessage", "Settings saved.");


        return "configuration";
    }

    /**
     * Checks whether the given OIDC handler base URL answers, and passes its HTTP status back to
     * the browser.
     */
    @RequestMapping(value = {"/testOidcConnection"}, method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> testOidcConnection(@RequestParam("url") String baseUrl) {
        try {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl.replaceAll("/+$", "") + "/alive"))
                    .GET()
                    .timeout(Duration.ofSeconds(5))
                    .build();
            // The body is discarded; only the remote status code is passed on, so a remote 404
            // reaches the caller as 404.
            HttpResponse<Void> response = client.send(request, HttpResponse.BodyHandlers.discarding());
            return ResponseEntity.status(response.statusCode()).build();
        } catch (Exception e) {
            // Any failure, including a malformed URL from URI.create or a timeout, is logged at
            // warn and reported as 503 instead of reaching handleError.
            logger.warn("OIDC connection test failed for {}: {}", baseUrl, e.getMessage());
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        }
    }

    /**
     * Opens the client form for a new, empty RadiusClient; showDisable is false because there is
     * nothing to disable yet.
     */
    @RequestMapping(value = {"/addClient"}, method = RequestMethod.GET)
    public String addClient(Model model, RedirectAttributes redirectAttributes) throws RuntimeException {
        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot add client without setting Shared Secret first.");
            return "redirect:listClients";
        }

        model.addAttribute("showDisable", false);
        model.addAttribute("activeSection", "listClients");
        // Returns the editClient view name produced by the helper, which also fills the flows and
        // endpoints the form needs.
        return populateEditClientModel(model, new RadiusClient());
    }

    /**
     * Opens the client form for an existing client; a non-numeric id makes Integer.parseInt throw,
     * which handleError renders as an error page.
     */
    @RequestMapping(value = {"/editClient"}, method = RequestMethod.GET)
    public String editClient(@RequestParam("id") String clientId, Model model, RedirectAttributes redirectAttributes) {

        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot edit Radius Client without setting Shared Secret first.");
            return "redirect:listClients";
        }

        // The client is looked up by its numeric id through RadiusClient.getById.
        RadiusClient client = RadiusClient.getById(RadiusClient.class, Integer.parseInt(clientId));
        client.recordDiscardUIAttributes();
        model.addAttribute("showDisable", client.isEnabled());
        model.addAttribute("activeSection", "listClients");
        return populateEditClientModel(model, client);
    }

    /**
     * Splits all clients into enabled and disabled lists for the two tables of the clients page,
     * keeping the manager's order within each.
     */
    @RequestMapping(value = {"/listClients"}, method = RequestMethod.GET)
    public String listClients(Model model, RedirectAttributes redirectAttributes) throws InterruptedException {
        ArrayList<RadiusClient> enabledCs = new ArrayList<RadiusClient>();
        ArrayList<RadiusClient> disabledCs = new ArrayList<RadiusClient>();
        List<RadiusClient> clients = RadiusClientManager.getInstance().getRadiusClients();

        for (RadiusClient client : clients) {
            if (client.isEnabled()) {
                enabledCs.add(client);
            } else {
                disabledCs.add(client);
            }
        }

        model.addAttribute("enabledClients", enabledCs);
        model.addAttribute("disabledClients", disabledCs);
        // Flash attributes are added after the lists so a toast from the redirecting handler
        // reaches the page.
        model.addAllAttributes(redirectAttributes.getFlashAttributes());
        model.addAttribute("activeSection", "listClients");
        checkIfUDPIsReady();
        return "clients";
    }

    /**
     * Shared by the add, edit and row-editing paths so each renders the same form with the same
     * supporting data; returns the view name so callers can return it directly.
     */
    private static String populateEditClientModel(Model model, RadiusClient client) {
        model.addAttribute("client", client);
        // Only the flows this client reports through supportedFlows from the full UI list are
        // offered.
        model.addAttribute("allFlows", client.supportedFlows(AuthFlow.ALL_UI_FLOWS));
        model.addAttribute("allEndpoints", listAllEndpoints());
        return "editClient";
    }

    /**
     * Collects every endpoint known to ClientHelper for the endpoint dropdown of the client form.
     */
    private static List<Endpoint> listAllEndpoints() {
        return new ClientHelper().getAllEndpoints();
    }

    /**
     * Handles every submit of the client form. Row add and delete buttons only change the bound
     * client and re-render the form without saving. A real save checks the flow against the
     * endpoint, validates the IP, rejects duplicates, then inserts the client or replaces the
     * stored one and persists.
     */
    @RequestMapping(value = {"/saveClient"}, method = RequestMethod.POST)
    public String saveClient(@ModelAttribute RadiusClient client, Model model,
                             final HttpServletRequest req, RedirectAttributes redirectAttributes) throws Exception {
        logger.debug("Saving Radius Client");

        ClientHelper helper = new ClientHelper();

        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot save RadiusClient without setting Shared Secret first.");
            return "redirect:listClients";
        }

        // A CIAM flow must not point at an IdP endpoint.
        if (client.getFlow() == AuthFlow.CIAM && helper.isIdpEndpoint(client.getEndpointId())) {
            redirectAttributes.addFlashAttribute("toastMessage", "CIAM Flow only works with CIAM endpoints. Please select a valid CIAM endpoint.");
            logger.error("Cannot save RadiusClient. For CIAM auth flow use a CIAM endpoint.");
            return "redirect:listClients";
        }

        // Together with the previous check this makes CIAM flow and non-IdP endpoint go together:
        // for example an OIDC client pointing at a CIAM endpoint is rejected here.
        if (client.getFlow() != AuthFlow.CIAM && !helper.isIdpEndpoint(client.getEndpointId())) {
            redirectAttributes.addFlashAttribute("toastMessage", "CIAM Endpoints only work with CIAM workflow. Please try again with CIAM workflow.");
            logger.error("Cannot save RadiusClient. For CIAM endpoints use the CIAM flow.");
            return "redirect:listClients";
        }

        // Reached only for non-CIAM flows with an IdP endpoint; OIDC additionally requires that
        // the endpoint has an OIDC client id.
        if (client.getFlow() == AuthFlow.OIDC && client.getIdPAPIEndpoint().getOidcClientId().isEmpty()) {
            redirectAttributes.addFlashAttribute("toastMessage", "For OIDC your IdP realm needs to have a OIDC Client ID setup.");
            logger.error("Cannot save RadiusClient. The realm needs to have an OIDC Client ID setup.");
            return "redirect:listClients";
        }

        // The manager's live list, so add, remove and insert below change the stored clients
        // directly.
        List<RadiusClient> rcs = RadiusClientManager.getInstance().getRadiusClients();
        // These attributes matter only for the row-editing paths, which render the form directly
        // instead of redirecting.
        model.addAllAttributes(redirectAttributes.getFlashAttributes());

        // The index stays -1 when no stored client has the submitted id, which later means the
        // submit adds a new client.
        int idx = -1;
        // The bound id is unboxed here, so the form must supply one.
        int id = client.getId();
        for (int i = 0; i < rcs.size(); i++) {
            if (rcs.get(i).getId() == id) {
                idx = i;
                // binding the form put its copy under this id; a rejected or row-only post must not keep it there
                rcs.get(i).setId(id);
                break;
            }
        }

        // Add-row buttons append one empty attribute row to the bound client and re-render;
        // nothing is validated or persisted on these paths.
        if ((req.getParameter("addIdentifierRow")) != null) {
            client.getAcceptIdentifierAttributes().add(new AcceptIdentifierAttribute());
            return populateEditClientModel(model, client);
        } else if ((req.getParameter("addStandardRow")) != null) {
            client.getAcceptStandardAttributes().add(new AcceptStandardAttribute());
            return populateEditClientModel(model, client);
        } else if ((req.getParameter("addVendorRow")) != null) {
            client.getAcceptCustomAttributes().add(new AcceptVendorAttribute());
            return populateEditClientModel(model, client);
        } else if ((req.getParameter("addVendorStaticRow")) != null) {
            client.getAcceptCustomStaticAttributes().add(new AcceptVendorAttribute(true));
            return populateEditClientModel(model, client);
        } else {
            String idxStr;
            // Delete-row buttons carry the row index as their value; List.remove(int) removes by
            // position, and an index outside the list throws IndexOutOfBoundsException, which
            // handleError renders.
            if ((idxStr = req.getParameter("deleteIdentifierRow")) != null) {
                client.getAcceptIdentifierAttributes().remove(Integer.parseInt(idxStr));
                return populateEditClientModel(model, client);
            } else if ((idxStr = req.getParameter("deleteStandardRow")) != null) {
                client.getAcceptStandardAttributes().remove(Integer.parseInt(idxStr));
                return populateEditClientModel(model, client);
            } else if ((idxStr = req.getParameter("deleteVendorRow")) != null) {
                client.getAcceptCustomAttributes().remove(Integer.parseInt(idxStr));
                return populateEditClientModel(model, client);
            } else if ((idxStr = req.getParameter("deleteVendorStaticRow")) != null) {
                client.getAcceptCustomStaticAttributes().remove(Integer.parseInt(idxStr));
                return populateEditClientModel(model, client);
            }
        }

        // Both normalisation steps run before validation, so the IP check and the duplicate lookup
        // work on the adjusted client.
        client.fixSelectedAuthFlowAccordingProxyConfiguration();
        client.cleanEmptyIdentifiers();

        try {
            final IPAddressStringParameters strParams = new IPAddressStringParameters.Builder()
                    .allow_inet_aton(false)
                    .allowEmpty(false)
                    .allowIPv4(true)
                    .allowMask(true)
                    .allowSingleSegment(false)
                    .toParams();
            final IPAddressString addressStr = new IPAddressString(client.getIp(), strParams);
            // toAddress is called only for its check: it throws AddressStringException on invalid
            // text, and the result is discarded.
            addressStr.toAddress();
        } catch (final AddressStringException e) {
            redirectAttributes.addFlashAttribute("toastMessage", "Invalid IP for Radius Client.");
            logger.error("Client was not added. IP " + client.getIp() + " is invalid.");
            return "redirect:listClients";
        }


        // Looks for a stored client with the same IP and identifier list, leaving out the default
        // client.
        Optional<RadiusClient> duplicatedClient = RadiusClientManager.getInstance().getClientByIpAndIdentifiersListNoReturnDefaultClient(client.getIp(), client.getAcceptIdentifierAttributes());

        // A new client is accepted only when no match exists; when the submitted id is not in the
        // list, any match counts as a clash.
        if (idx == -1) {
            if (duplicatedClient.isEmpty()) {
                rcs.add(client);
                redirectAttributes.addFlashAttribute("toastMessage", "Client added.");
            } else {
                redirectAttributes.addFlashAttribute("toastMessage", "A client already exists for the IP.");
                logger.error("Client was not added. Exists other client for the provided IP and client identifiers. Radius Client is [Name: " + duplicatedClient.get().getName() + ", IP: " + duplicatedClient.get().getIp() + "]");
            }
        } else {
            // When editing, a match is tolerated only if it is the client being edited: editing
            // client 3 whose lookup returns client 3 saves, but a lookup returning client 5 is
            // rejected.
            if (!duplicatedClient.isEmpty() && !duplicatedClient.get().getId().equals(rcs.get(idx).getId())) {
                redirectAttributes.addFlashAttribute("toastMessage", "A client already exists for the IP.");
                logger.error("Client was not saved. Exists other client for the provided IP and client identifiers. Radius Client is [Name: " + duplicatedClient.get().getName() + ", IP: " + duplicatedClient.get().getIp() + "]");
            } else {
                // The old entry supplies its shared secret and clean state to the new object
                // before the new one takes its place.
                RadiusClient old = rcs.remove(idx);
                client.updateSharedSecretWith(old);
                client.transferCleanStates(old);
                // The new object is inserted at the same index, so the client order in the list
                // and in the persisted properties stays the same.
                rcs.add(idx, client);
                redirectAttributes.addFlashAttribute("toastMessage", "Client saved.");
            }
        }

        // update acceptCustomStaticAttributes
        for (AcceptVendorAttribute ava : client.getAcceptCustomStaticAttributes()) {
            // Every path past the IP check reaches this loop and the save below, including
            // rejected duplicates. On an accepted save the client is already in the list, so the
            // flags set here are persisted.
            ava.setStaticValue(true);
        }

        // Writes all stored configuration, not only this client.
        getServerConfig().persistProperties();

        return "redirect:listClients";
    }

    /**
     * Deletes a client by removing, from the manager's list, the element equal to the one returned
     * by getById, then persists.
     */
    @RequestMapping(value = {"/removeClient"}, method = RequestMethod.GET)
    public String removeClient(@RequestParam("id") String id, RedirectAttributes redirectAttributes) throws Exception {
        logger.debug("Removing Radius Client");

        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot remove Radius Client without setting Shared Secret first.");
            return "redirect:listClients";
        }

        // An id that matches no element removes nothing, yet the properties are still written and
        // the deleted toast still shown.
        RadiusClientManager.getInstance().getRadiusClients().remove(RadiusClient.getById(RadiusClient.class, Integer.parseInt(id)));
        getServerConfig().persistProperties();
        redirectAttributes.addFlashAttribute("toastMessage", "Client deleted.");
        return "redirect:listClients";
    }

    /**
     * Enabling requires that the client has an endpoint.
     */
    @RequestMapping(value = {"/enableClient"}, method = RequestMethod.GET)
    public String enableClient(@RequestParam("id") String id, RedirectAttributes redirectAttributes) throws Exception {
        logger.debug("Enabling Radius Client");

        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot enable RadiusClient without setting Shared Secret first.");
            return "redirect:listClients";
        }

        RadiusClient rc = RadiusClient.getById(RadiusClient.class, Integer.parseInt(id));
        // An endpoint id of -1 means no realm is assigned, so such a client stays disabled.
        if (rc.getEndpointId() == -1) {
            redirectAttributes.addFlashAttribute("toastMessage", "Cannot enable client without Realm set.");
            return "redirect:listClients";
        }

        rc.setEnabled(true);
        getServerConfig().persistProperties();
        redirectAttributes.addFlashAttribute("toastMessage", "Client enabled.");
        return "redirect:listClients";
    }

    /**
     * Disables a client without any dependency check; the change is persisted straight away.
     */
    @RequestMapping(value = {"/disableClient"}, method = RequestMethod.GET)
    public String disableClient(@RequestParam("id") String id, RedirectAttributes redirectAttributes) throws Exception {
        logger.debug("Disabling Radius Client");

        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot disable Radius Client without setting Shared Secret first.");
            return "redirect:listClients";
        }

        RadiusClient.getById(RadiusClient.class, Integer.parseInt(id)).setEnabled(false);
        getServerConfig().persistProperties();
        redirectAttributes.addFlashAttribute("toastMessage", "Client disabled.");
        return "redirect:listClients";
    }

    /**
     * Opens the realm form with a view wrapper around a new IdPAPIEndpoint.
     */
    @RequestMapping(value = {"/addIdPEndpoint"}, method = RequestMethod.GET)
    public String addIdPEndpoint(Model model, RedirectAttributes redirectAttributes) {
        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot add IdPEndpoint without setting Shared Secret first.");
            return "redirect:listEndpoints";
        }
        model.addAttribute("idPAPIEndpoint", new IdpApiEndpointView(new IdPAPIEndpoint()));
        model.addAttribute("showDisable", false);
        model.addAttribute("activeSection", "listEndpoints");
        return "editEndpoint";
    }

    /**
     * Wraps the stored endpoint in IdpApiEndpointView so the form edits the wrapper; edits reach
     * the stored endpoint only through saveIdPEndpoint.
     */
    @RequestMapping(value = {"/editIdPEndpoint"}, method = RequestMethod.GET)
    public String editIdPEndpoint(@RequestParam("id") String id, Model model, RedirectAttributes redirectAttributes) {
        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot edit IdPEndpoint without setting Shared Secret first.");
            return "redirect:listEndpoints";
        }
        IdpApiEndpointView ep = new IdpApiEndpointView(IdPAPIEndpoint.getById(IdPAPIEndpoint.class, Integer.parseInt(id)));
        model.addAttribute("idPAPIEndpoint", ep);
        model.addAttribute("showDisable", ep.isEnabled());
        model.addAttribute("activeSection", "listEndpoints");
        return "editEndpoint";
    }


    /**
     * Builds the realm list page from wrapper views, split by enabled state; saveIdPEndpoint also
     * calls this directly to render its result.
     */
    @RequestMapping(value = {"/listEndpoints"}, method = RequestMethod.GET)
    public String listIdPEndpoints(Model model, RedirectAttributes redirectAttributes) throws InterruptedException {
        List<IdpApiEndpointView> enabledEndpoints = new ArrayList<>();
        List<IdpApiEndpointView> disabledEndpoints = new ArrayList<>();
        List<IdPAPIEndpoint> endpoints = IdPEndpointManager.getInstance().getApiEndpoints();

        for (IdPAPIEndpoint endpoint : endpoints) {
            if (endpoint.isEnabled()) {
                enabledEndpoints.add(new IdpApiEndpointView(endpoint));
            } else {
                disabledEndpoints.add(new IdpApiEndpointView(endpoint));
            }
        }

        model.addAttribute("enabledEndpoints", enabledEndpoints);
        model.addAttribute("disabledEndpoints", disabledEndpoints);
        model.addAllAttributes(redirectAttributes.getFlashAttributes());
        model.addAttribute("activeSection", "listEndpoints");
        checkIfUDPIsReady();
        return "endpoints";
    }


    /**
     * Adds or replaces a realm. The id comes from a separate request parameter and overrides
     * whatever was bound into the view. The result page is rendered directly rather than through a
     * redirect, so the toast travels in the model.
     */
    @RequestMapping(value = {"/saveIdPEndpoint"}, method = RequestMethod.POST)
    public String saveIdPEndpoint(@ModelAttribute("endpoint") IdpApiEndpointView ep, @RequestParam("id") String idS,
                                  Model model, RedirectAttributes redirectAttributes) throws Exception {
        logger.debug("Saving IdP Endpoint");

        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot save IdPEndpoint without setting Shared Secret first.");
            return "redirect:listEndpoints";
        }

        List<IdPAPIEndpoint> apiEndpoints = IdPEndpointManager.getInstance().getApiEndpoints();

        int idx = -1;

        // A non-numeric id throws here, before the list is searched or changed.
        ep.setId(Integer.parseInt(idS));

        for (int i = 0; i < apiEndpoints.size(); i++) {
            if (ep.getId().equals(apiEndpoints.get(i).getId())) {
                idx = i;
                break;
            }
        }

        // The view is turned into a new business object; the stored one is never edited in place.
        IdPAPIEndpoint idPAPIEndpoint = ep.toBusinessObject();

        String toastText;

        if (idx == -1) {
            apiEndpoints.add(idPAPIEndpoint);
            toastText = "Realm added.";
        } else {
            // Old crypt data is handed over from the removed endpoint, and the new one takes the
            // same index so order is kept.
            idPAPIEndpoint.transferUnchangedCrypt(apiEndpoints.remove(idx));
            apiEndpoints.add(idx, idPAPIEndpoint);
            toastText = "Realm saved.";
        }

        getServerConfig().persistProperties();
        // The toast is put in the model because no redirect follows; listIdPEndpoints then merges
        // any flash attributes on top.
        model.addAttribute("toastMessage", toastText);
        return listIdPEndpoints(model, redirectAttributes);
    }

    /**
     * Removes a realm unless a RADIUS client still refers to it, then persists.
     */
    @RequestMapping(value = {"/removeIdPEndpoint"}, method = RequestMethod.GET)
    public String removeIdPEndpoint(@RequestParam("id") String id, RedirectAttributes redirectAttributes) throws Exception {
        logger.debug("Saving IdP Endpoint");

        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot remove IdPEndpoint without setting Shared Secret first.");
            return "redirect:listEndpoints";
        }
        // The check uses the numeric id, so any client referring to this id blocks the removal.
        if (RadiusClientManager.getInstance().existsClientUsingEndpointById(Integer.parseInt(id))) {
            redirectAttributes.addFlashAttribute("toastMessage", "Cannot remove realms being used.");
            return "redirect:listEndpoints";
        }

        // The element removed is the one equal to the result of getById.
        IdPEndpointManager.getInstance().getApiEndpoints().remove(IdPAPIEndpoint.getById(IdPAPIEndpoint.class, Integer.parseInt(id)));
        getServerConfig().persistProperties();
        redirectAttributes.addFlashAttribute("toastMessage", "Realm deleted.");
        return "redirect:listEndpoints";
    }

    /**
     * Enabling a realm needs no dependency check.
     */
    @RequestMapping(value = {"/enableIdPEndpoint"}, method = RequestMethod.GET)
    public String enableIdPEndpoint(@RequestParam("id") String id, RedirectAttributes redirectAttributes) throws Exception {
        logger.debug("Enabling IdP Endpoint");

        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot enable IdPEndpoint without setting Shared Secret first.");
            return "redirect:listEndpoints";
        }

        IdPAPIEndpoint.getById(IdPAPIEndpoint.class, Integer.parseInt(id)).setEnabled(true);
        getServerConfig().persistProperties();
        redirectAttributes.addFlashAttribute("toastMessage", "Realm enabled.");
        return "redirect:listEndpoints";
    }

    /**
     * Disabling a realm is refused while any client refers to it, so clients in use keep an
     * enabled realm.
     */
    @RequestMapping(value = {"/disableIdPEndpoint"}, method = RequestMethod.GET)
    public String disableIdPEndpoint(@RequestParam("id") String id, RedirectAttributes redirectAttributes) throws Exception {
        logger.debug("Disabling IdP Endpoint");
        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot disable IdPEndpoint without setting Shared Secret first.");
            return "redirect:listEndpoints";
        }
        int endpointId = Integer.parseInt(id);
        // The id is parsed once and reused for both the usage check and the lookup.
        if (RadiusClientManager.getInstance().existsClientUsingEndpointById(endpointId)) {
            redirectAttributes.addFlashAttribute("toastMessage", "Cannot disable realms being used.");
            return "redirect:listEndpoints";
        }

        IdPAPIEndpoint.getById(IdPAPIEndpoint.class, endpointId).setEnabled(false);
        getServerConfig().persistProperties();
        redirectAttributes.addFlashAttribute("toastMessage", "Realm disabled.");
        return "redirect:listEndpoints";
    }


    // CIAM Endpoint
    @RequestMapping(value = {"/listCiamEndpoints"}, method = RequestMethod.GET)
    public String listCiamEndpoints(Model model, RedirectAttributes redirectAttributes) throws InterruptedException {
        // Same split as the realm list, but with CIAM endpoint wrappers and the ciamEndpoints
        // view.
        List<CiamEndpointView> enabledEndpoints = new ArrayList<>();
        List<CiamEndpointView> disabledEndpoints = new ArrayList<>();
        List<CIAMEndpoint> endpoints = CIAMEndpointManager.getInstance().getCiamEndpoints();
        for (CIAMEndpoint endpoint : endpoints) {
            if (endpoint.isEnabled()) {
                enabledEndpoints.add(new CiamEndpointView(endpoint));
            } else {
                disabledEndpoints.add(new CiamEndpointView(endpoint));
            }
        }
        model.addAttribute("enabledEndpoints", enabledEndpoints);
        model.addAttribute("disabledEndpoints", disabledEndpoints);
        model.addAllAttributes(redirectAttributes.getFlashAttributes());
        model.addAttribute("activeSection", "listCiamEndpoints");
        checkIfUDPIsReady();
        return "ciamEndpoints";
    }

    /**
     * Opens the CIAM endpoint form with a wrapper around a new CIAMEndpoint.
     */
    @RequestMapping(value = { "/addCiamEndpoint" }, method = RequestMethod.GET)
    public String addCiamEndpoint(Model model, RedirectAttributes redirectAttributes) {
        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot add CIAM Endpoint without setting Shared Secret first.");
            return "redirect:listCiamEndpoints";
        }
        model.addAttribute("ciamEndpoint", new CiamEndpointView(new CIAMEndpoint()));
        model.addAttribute("showDisable", false);
        model.addAttribute("activeSection", "listCiamEndpoints");
        return "editCiamEndpoint";
    }

    /**
     * Loads an existing CIAM endpoint through the manager's id lookup into the form.
     */
    @RequestMapping(value = { "/editCiamEndpoint" }, method = RequestMethod.GET)
    public String editCiamEndpoint(@RequestParam("id") String id, Model model, RedirectAttributes redirectAttributes) {
        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot edit CIAM Endpoint without setting Shared Secret first.");
            return "redirect:listCiamEndpoints";
        }
        // The wrapper, not the stored object, is bound to the form.
        CiamEndpointView ep = new CiamEndpointView(CIAMEndpointManager.getInstance().getCiamEndpointById(Integer.parseInt(id)));
        model.addAttribute("ciamEndpoint", ep);
        model.addAttribute("showDisable", ep.isEnabled());
        model.addAttribute("activeSection", "listCiamEndpoints");
        return "editCiamEndpoint";
    }

    /**
     * Adds or replaces a CIAM endpoint. This follows saveIdPEndpoint, except that the old object
     * is dropped without carrying any data over.
     */
    @RequestMapping(value = { "/saveCiamEndpoint" }, method = RequestMethod.POST)
    public String saveCiamEndpoint(@ModelAttribute("ciamEndpoint") CiamEndpointView ep, @RequestParam("id") String idS,
                                   Model model, RedirectAttributes redirectAttributes) throws Exception {
        logger.debug("Saving CIAM Endpoint");

        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot save CIAM Endpoint without setting Shared Secret first.");
            return "redirect:listCiamEndpoints";
        }

        List<CIAMEndpoint> ciamEndpoints = CIAMEndpointManager.getInstance().getCiamEndpoints();
        int idx = -1;

        // As with realms, the request parameter decides the id, overriding the bound value.
        ep.setId(Integer.parseInt(idS));

        for (int i = 0; i < ciamEndpoints.size(); i++) {
            if (ep.getId().equals(ciamEndpoints.get(i).getId())) {
                idx = i;
                break;
            }
        }
        CIAMEndpoint ciamEndpoint = ep.toBusinessObject();
        String toastText;
        if (idx == -1) {
            ciamEndpoints.add(ciamEndpoint);
            toastText = "CIAM Endpoint added.";
        } else {
            // Replaced at the same index so list order, and with it the persisted order, stays the
            // same.
            ciamEndpoints.remove(idx);
            ciamEndpoints.add(idx, ciamEndpoint);
            toastText = "CIAM Endpoint saved.";
        }

        getServerConfig().persistProperties();
        model.addAttribute("toastMessage", toastText);
        // Rendered directly so the model toast is shown without a redirect.
        return listCiamEndpoints(model, redirectAttributes);
    }

    /**
     * Deletes a CIAM endpoint by removing the element equal to the manager's lookup result, then
     * persists.
     */
    @RequestMapping(value = { "/removeCiamEndpoint" }, method = RequestMethod.GET)
    public String removeCiamEndpoint(@RequestParam("id") String id, RedirectAttributes redirectAttributes) throws Exception {
        logger.debug("Removing CIAM Endpoint");

        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot remove CIAM Endpoint without setting Shared Secret first.");
            return "redirect:listCiamEndpoints";
        }

        // The manager is looked up twice, once for the list and once for the element to remove.
        CIAMEndpointManager.getInstance().getCiamEndpoints()
                .remove(CIAMEndpointManager.getInstance().getCiamEndpointById(Integer.parseInt(id)));

        getServerConfig().persistProperties();
        redirectAttributes.addFlashAttribute("toastMessage", "CIAM Endpoint deleted.");
        return "redirect:listCiamEndpoints";
    }

    /**
     * Enables a CIAM endpoint through the manager's id lookup and persists the change.
     */
    @RequestMapping(value = { "/enableCiamEndpoint" }, method = RequestMethod.GET)
    public String enableCiamEndpoint(@RequestParam("id") String id, RedirectAttributes redirectAttributes) throws Exception {
        logger.debug("Enabling CIAM Endpoint");

        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot enable CIAM Endpoint without setting Shared Secret first.");
            return "redirect:listCiamEndpoints";
        }

        CIAMEndpointManager.getInstance().getCiamEndpointById(Integer.parseInt(id)).setEnabled(true);
        getServerConfig().persistProperties();
        redirectAttributes.addFlashAttribute("toastMessage", "CIAM Endpoint enabled.");
        return "redirect:listCiamEndpoints";
    }

    /**
     * Disables a CIAM endpoint only when no RADIUS client refers to its id.
     */
    @RequestMapping(value = { "/disableCiamEndpoint" }, method = RequestMethod.GET)
    public String disableCiamEndpoint(@RequestParam("id") String id, RedirectAttributes redirectAttributes) throws Exception {
        logger.debug("Disabling CIAM Endpoint");
        if (!ServerConfig.getInstance().hasSharedSecretSet()) {
            redirectAttributes.addFlashAttribute("toastMessage", "Shared secret must be set prior to any config");
            logger.error("Cannot disable CIAM Endpoint without setting Shared Secret first.");
            return "redirect:listCiamEndpoints";
        }
        int endpointId = Integer.parseInt(id);
        // Uses the same client check as realms, by numeric endpoint id.
        if (RadiusClientManager.getInstance().existsClientUsingEndpointById(endpointId)) {
            redirectAttributes.addFlashAttribute("toastMessage", "Cannot disable CIAM endpoint because a RADIUS client is still using it.");
            return "redirect:listCiamEndpoints";
        }

        CIAMEndpointManager.getInstance().getCiamEndpointById(Integer.parseInt(id)).setEnabled(false);
        getServerConfig().persistProperties();
        redirectAttributes.addFlashAttribute("toastMessage", "CIAM Endpoint disabled.");
        return "redirect:listCiamEndpoints";
    }

    /**
     * Polls once a second until the server reports it is running, holding the calling request
     * thread for as long as that takes; there is no time limit.
     */
    private void checkIfUDPIsReady() throws InterruptedException {
        while (!ServerConfig.getInstance().isRunning()) {
            Thread.sleep(ONE_SECOND);
        }
    }


    /**
     * Installs a new PEAP certificate when the request carries a file part, using the form's
     * pfxPassword; with no file part it does nothing.
     */
    private void persistPEAPConfiguration(final HttpServletRequest request) throws Exception {
        Part partFile = request.getPart("file");
        String password = request.getParameter("pfxPassword");

        if (partFile != null) {
            // A part that exists but holds no bytes is rejected, so selecting an empty file fails
            // instead of clearing the certificate.
            if (partFile.getSize() <= 0) {
                throw new SACertificateException("File cannot be empty.");
            }

            // The upload is copied into memory in 1024-byte chunks; a 2500-byte file takes three
            // reads of 1024, 1024 and 452 bytes before read returns -1.
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (final InputStream is = partFile.getInputStream()) {
                final byte[] data = new byte[1024];
                int nRead;
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
            }
            buffer.flush();
            final byte[] byteArray = buffer.toByteArray();

            // The server installs the bytes and password and returns a summary string used as the
            // certificate alias.
            final String certSummary = SARadiusServer.resetServerCertKey(byteArray, password);

            // An empty or null summary skips both the alias update and persisting the PEAP keys,
            // so the alias is set only together with the persisted keys.
            if (!StringUtils.isEmpty(certSummary)) {
                getServerConfig().getRadiusSetting().setServerCertAlias(certSummary);
                SARadiusServer.persistPeapKeys();
            }
        }
    }
}
