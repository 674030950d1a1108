/*
 * Holds one balance movement as five raw strings, with no parsing; the adapter formats the amount,
 * balance and date at bind time. Note that the constructor takes tanggal first, in a different
 * order from the field declarations.
 */
package id.miroto.client.mutasi_saldo;

public class MutasiSaldoRecyclerModel {
    private String deskripsi, nominal, operator, tanggal, saldo;

    public MutasiSaldoRecyclerModel(String tanggal, String deskripsi, String operator, String nominal, String saldo) {
        this.tanggal = tanggal;
        this.deskripsi = deskripsi;
        this.operator = operator;
        this.nominal = nominal;
        this.saldo = saldo;
    }

    public String getTanggal() {
        return tanggal;
    }

    public String getDeskripsi() {
        return deskripsi;
    }

    public String getOperator() {
        return operator;
    }

    public String getNominal() {
        return nominal;
    }

    public String getSaldo() {
        return saldo;
    }
}
