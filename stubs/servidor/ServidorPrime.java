/*
 * Stand-in for the Prime server, which can't be had: a small HTTP server that answers the app's
 * commands (POST usuario, senha, comando) from a data file (dados.txt) and from the markings it
 * records in memory. Start it by itself with: main(porta, arquivo de dados).
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorPrime {
    record Colaborador(String id, String usuario, String senha, String nome, String lotacao, Path foto,
                       List<String> empresas, List<String> coleta) {}

    record Marcacao(String colaborador, String empresa, long millis) {}

    final Map<String, String[]> empresas = new LinkedHashMap<>();
    final Map<String, Colaborador> colaboradores = new LinkedHashMap<>();
    /** O hash secreto de cada colaborador (por id), feito pelo servidor ao iniciar. */
    public final Map<String, String> hashes = new HashMap<>();
    final List<Marcacao> marcacoes = Collections.synchronizedList(new ArrayList<>());
    HttpServer http;

    public ServidorPrime(Path dados) throws IOException {
        SecureRandom random = new SecureRandom();
        for (String linha : Files.readAllLines(dados)) {
            String[] c = linha.split(";", -1);
            if (c[0].equals("empresa")) {
                empresas.put(c[1], c);
            } else if (c[0].equals("colaborador")) {
                colaboradores.put(c[2], new Colaborador(c[1], c[2], c[3], c[4], c[5], dados.resolveSibling(c[6]),
                        Arrays.asList(c[7].split(",")), Arrays.asList(c[8].split(","))));
                byte[] hash = new byte[16];
                random.nextBytes(hash);
                hashes.put(c[1], String.format("%032x", new java.math.BigInteger(1, hash)));
            }
        }
    }

    /** Inicia na porta (0: qualquer uma livre) do loopback e devolve o endereço a configurar no app. */
    public String iniciar(int porta) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        http.createContext("/prime", this::atender);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/prime";
    }

    public void parar() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new ServidorPrime(Paths.get(args[1])).iniciar(Integer.parseInt(args[0])));
    }

    void atender(HttpExchange troca) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String par : new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = par.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        byte[] resposta = responder(form).getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        troca.sendResponseHeaders(200, resposta.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(resposta);
        }
    }

    String responder(Map<String, String> form) {
        Colaborador usuario = colaboradores.get(form.get("usuario"));
        if (usuario == null || !usuario.senha().equals(form.get("senha"))) {
            return "EXCP: usuário ou senha inválidos";
        }
        try {
            JSONArray lista = new JSONArray();
            for (String comando : form.getOrDefault("comando", "").split("\\|")) {
                lista.put(executar(usuario, comando.split(";")));
            }
            return new JSONObject().put("listaObjetos", lista).toString();
        } catch (RuntimeException | JSONException | IOException e) {
            return "EXCP: " + e.getMessage();
        }
    }

    JSONObject executar(Colaborador usuario, String[] p) throws JSONException, IOException {
        switch (p[0]) {
            case "QUERY_HORA_SERVER":
                return container("HoraServerContainer")
                        .put("horaServer", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            case "QUERY_LISTA_EMPRESAS_DO_COLABORADOR": {
                JSONArray lista = new JSONArray();
                for (String id : usuario.empresas()) {
                    String[] e = empresas.get(id);
                    lista.put(new JSONObject().put("id", id).put("cnpj", e[2]).put("razaoSocial", e[3]));
                }
                return container("ListaEmpresaContainer").put("listaEmpresaContainer", lista);
            }
            case "ACTION_MARCACAO_COLABORADOR":
                marcacoes.add(new Marcacao(usuario.id(), empresa(usuario, p[1]), Long.parseLong(p[5])));
                return container("ActionResponse").put("response", "ACTION_MARCACAO_COLABORADOR_OK");
            case "QUERY_MARCACOES_DO_COLABORADOR_DIAS":
                return container("ListaMarcacaoContainer")
                        .put("marcacoesDia", marcacoesDias(usuario.id(), empresa(usuario, p[1]), Integer.parseInt(p[2])));
            case "QUERY_HASHCODE_DO_COLABORADOR":
                empresa(usuario, p[1]);
                return container("HashCodeContainer").put("hashCode", usuario.id() + "|" + hashes.get(usuario.id()));
            case "QUERY_COLABORADOR_AUTORIZADO_COLETA_QRCODE":
                return container("AutorizacaoContainer")
                        .put("pontoPodeRegistrarQRCODE", usuario.coleta().contains(empresa(usuario, p[1])));
            case "QUERY_COLABORADOR_DO_HASHCODE": {
                Colaborador c = coletado(usuario, p[1], p[2]);
                if (!hashes.get(c.id()).equals(p[3])) {
                    throw new IllegalArgumentException("QR code não confere com o colaborador");
                }
                return container("ColaboradorContainer").put("nome", c.nome()).put("lotacao", c.lotacao())
                        .put("foto", Base64.getEncoder().encodeToString(Files.readAllBytes(c.foto())));
            }
            case "ACTION_MARCACAO_COLABORADOR_QRCODE":
                marcacoes.add(new Marcacao(coletado(usuario, p[1], p[2]).id(), p[1], System.currentTimeMillis()));
                return container("ActionResponse").put("response", "ACTION_MARCACAO_COLABORADOR_QRCODE_OK");
            default:
                throw new IllegalArgumentException("comando desconhecido: " + p[0]);
        }
    }

    static JSONObject container(String nome) throws JSONException {
        return new JSONObject().put("objeto", "jalrelin.prime.container." + nome);
    }

    static String empresa(Colaborador usuario, String empresa) {
        if (!usuario.empresas().contains(empresa)) {
            throw new IllegalArgumentException("empresa " + empresa + " não é do colaborador");
        }
        return empresa;
    }

    /** O colaborador de id dado, lotado na empresa em que o usuário pode coletar QR code. */
    Colaborador coletado(Colaborador usuario, String empresa, String id) {
        if (!usuario.coleta().contains(empresa(usuario, empresa))) {
            throw new IllegalArgumentException("colaborador não autorizado a coletar QR code nesta empresa");
        }
        for (Colaborador c : colaboradores.values()) {
            if (c.id().equals(id) && c.empresas().contains(empresa)) {
                return c;
            }
        }
        throw new IllegalArgumentException("colaborador " + id + " não encontrado na empresa");
    }

    JSONArray marcacoesDias(String colaborador, String empresa, int dias) throws JSONException {
        SimpleDateFormat dia = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat hora = new SimpleDateFormat("HH:mm");
        Calendar calendario = Calendar.getInstance();
        JSONArray lista = new JSONArray();
        for (int i = 0; i < dias; i++, calendario.add(Calendar.DAY_OF_MONTH, -1)) {
            String diaStr = dia.format(calendario.getTime());
            StringBuilder horas = new StringBuilder();
            synchronized (marcacoes) {
                for (Marcacao m : marcacoes) {
                    if (m.colaborador().equals(colaborador) && m.empresa().equals(empresa)
                            && dia.format(new Date(m.millis())).equals(diaStr)) {
                        horas.append(horas.length() > 0 ? " " : "").append(hora.format(new Date(m.millis())));
                    }
                }
            }
            lista.put(new JSONObject().put("dia", diaStr).put("marcacoes", horas.toString()));
        }
        return lista;
    }
}
