/*
 * Holds a company's id, CNPJ and corporate name; toString builds the list label, e.g. razaoSocial
 * "A" and cnpj "1" give "A (1)", and an unset field prints as "null".
 */
package jalrelin.prime.data;

public class Empresa {
    private String id;
    private String cnpj;
    private String razaoSocial;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
    }

    /** Texto mostrado na lista de empresas. */
    @Override
    public String toString() {
        return razaoSocial + " (" + cnpj + ")";
    }
}
