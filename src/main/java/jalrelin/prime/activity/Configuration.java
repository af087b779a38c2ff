package jalrelin.prime.activity;

/** Configuração do aplicativo: servidor Prime, usuário, senha e câmera usada na coleta de QR code. */
public class Configuration {
    public String servidor;
    public String usuario;
    public String senha;
    public Boolean cameraFrontal;
}
