/*
 * Holds the Cnpj, Token and Reference values used to query a PIX charge and turns them into a JSON
 * request body. Callers set the values through the constructor or setters, then call
 * toJsonByteArray, which builds a new Gson on each call with no custom adapters.
 */
package br.com.tellevia.framework.mobile.pix.modelo;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.internal.Excluder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

// Classe que representa os dados para consultar uma cobranca PIX
public class DadosConsultaPixItfast {
   
	//dados esperados pela API do ITFAST 
    private String Cnpj;
    private String Token;
    private String Reference;
    

    /**
     * Classe que representa os dados para consultar uma cobranca PIX
     * @param Cnpj
     * @param Token
     * @param Reference
     */
    public DadosConsultaPixItfast(String Cnpj, String Token, String Reference) {
        this.Cnpj = Cnpj;
        this.Token = Token;
        this.Reference = Reference;
    }
    
    public String getCnpj() {
        return Cnpj;
    }
    public String getReference() {
        return Reference;
    }
    public String getToken() {
        return Token;
    }
    public void setCnpj(String cnpj) {
        Cnpj = cnpj;
    }
    public void setReference(String reference) {
    	Reference = reference;
    }
    public void setToken(String token) {
        Token = token;
    }
    
    // serializa com os nomes de campos inalterados
    public byte[] toJsonByteArray() {
    	// Excluder.DEFAULT skips static and transient fields, so only the three instance fields
    	// are written.
    	Excluder excluder = Excluder.DEFAULT;
    	LongSerializationPolicy longSerializationPolicy = LongSerializationPolicy.DEFAULT;
    	// IDENTITY keeps keys exactly as declared, so the capitalized names Cnpj, Token and
    	// Reference are sent unchanged.
    	FieldNamingPolicy fieldNamingPolicy = FieldNamingPolicy.IDENTITY;
    	HashMap instanceCreators = new HashMap<>();
    	ArrayList factories = new ArrayList<>();
    	ArrayList hierarchyFactories = new ArrayList<>();
    	// Both lists start empty, so capacity is 0 + 0 + 3 = 3, the reversals change nothing and
    	// allFactories stays empty.
    	int capacity = hierarchyFactories.size() + factories.size() + 3;
    	ArrayList allFactories = new ArrayList<>(capacity);
    	allFactories.addAll(factories);
    	Collections.reverse(allFactories);
    	ArrayList reversedHierarchyFactories = new ArrayList<>(hierarchyFactories);
    	Collections.reverse(reversedHierarchyFactories);
    	allFactories.addAll(reversedHierarchyFactories);
    	// For example, Cnpj "1", Token "t" and Reference "r" give an object with those three keys;
    	// getBytes encodes it in the default charset, UTF-8 on Android.
    	return new Gson(excluder, fieldNamingPolicy, instanceCreators, false, longSerializationPolicy, allFactories).toJson(this).getBytes();
    }
}
