package br.com.calvizo.app

/**
 * Field help texts, with a generic fallback for unlisted fields.
 */
object CriteriaHelp {
    /**
     * Help texts keyed by field name; lookup is exact and case-sensitive. Each text states its
     * field's rule, with cases such as these. Fuel at 6.00 per litre and 12 km/l gives 0.50 per
     * km. An hourly floor of 30 is 0.50 per minute. 2400 per year in rent, IPVA or insurance is
     * 200 per month before the professional share. A share of 80 applies 80%, once. A 600
     * preventive service every 10000 km is 0.06 per km. An 800 tire set over 40000 km is 0.02 per
     * km. A 3000 monthly cost over 20 worked days is 150 per day. Several texts tell the user that
     * empty means unknown and 0 means the expense does not exist. Wording that changes a rule
     * should keep that distinction.
     */
    val descriptions: Map<String, String> = mapOf(
        "floorKm" to "Informe o mínimo de receita bruta que deseja receber por quilômetro total, incluindo busca e viagem. É antes de descontar o custo do veículo. Revise qualquer valor já preenchido antes de salvar.",
        "floorHour" to "Informe a receita bruta mínima por hora do tempo total de busca e viagem. O equivalente por minuto é o valor por hora dividido por 60. Não é lucro líquido.",
        "manualCost" to "Informe quanto seu veículo custa por quilômetro profissional. Use seu valor conhecido ou o detalhamento abaixo. O custo calculado só muda o semáforo após sua confirmação; não somamos esse custo novamente ao preço da corrida.",
        "target" to "Informe seu objetivo pessoal de ganhos em reais. É uma referência salva por você: não é despesa, não define período automaticamente e não muda os cálculos nem a avaliação da oferta.",
        "fuel" to "Informe o preço por litro que você efetivamente paga. Combustível por km = preço do litro ÷ consumo em km/l. O aplicativo não busca preço de mercado.",
        "consumption" to "Informe quantos quilômetros seu veículo percorre com um litro no uso profissional. Use valor positivo conhecido. Com o preço do litro, calculamos automaticamente o custo do combustível por km.",
        "rental" to "Informe somente o aluguel mensal do veículo. O equivalente anual é mensal × 12; não somamos os dois. Marque as despesas já incluídas no contrato para evitar duplicidade.",
        "financing" to "Informe a parcela mensal integral do financiamento. Ela entra no desembolso; o custo econômico separa depreciação, juros e encargos. Não repita a parcela em Outros fixos.",
        "rentalAnnual" to "Informe o total anual do aluguel. O equivalente mensal é anual ÷ 12. Se os valores mudam entre meses, prefira o cronograma variável.",
        "financingAnnual" to "Informe o total anual das parcelas. O equivalente mensal é anual ÷ 12, sem somar mensal e anual. Informe juros e encargos mensais em seus campos próprios.",
        "referenceMonth" to "Selecione o mês específico do cálculo no formato AAAA-MM, por exemplo 2026-10. O cronograma usa apenas o total desse mês; mês ausente não vira zero.",
        "scheduleMonth" to "Informe o mês deste período no formato AAAA-MM. Cada mês deve aparecer uma única vez. Não será feita projeção automática de meses não informados.",
        "scheduleAmount" to "Informe o total real previsto para este mês do contrato. Não repita o mesmo valor como mensal fixo ou anual. O cálculo usará somente o mês de referência escolhido.",
        "financingInterest" to "Copie os juros do demonstrativo da parcela para o mês do cálculo. Informe 0 somente se não houver juros. Vazio significa desconhecido e deixa o custo econômico parcial.",
        "financingFees" to "Copie os encargos da parcela correspondentes ao mês do cálculo. Não repita juros nem despesas já lançadas. Juros + encargos não podem superar a parcela.",
        "ipva" to "Informe o IPVA anual do veículo. O cálculo divide por 12 e aplica sua parcela de uso profissional. Se estiver coberto pelo aluguel, marque a cobertura em vez de cobrar novamente.",
        "insurance" to "Informe o custo anual do seguro. O cálculo divide por 12 antes do rateio profissional. Se souber apenas o mensal, confira o equivalente anual do seu contrato; não some os dois.",
        "licensing" to "Informe o licenciamento anual. O valor é dividido por 12 e depois rateado pelo percentual profissional. Marque se já estiver incluído no aluguel.",
        "depreciation" to "Informe sua estimativa mensal de perda de valor do veículo. Não é uma saída de dinheiro naquele mês. No veículo alugado, o aluguel substitui a depreciação.",
        "otherFixed" to "Informe despesas fixas mensais ainda não incluídas nos outros campos. Não repita IPVA, seguro, aluguel, parcela, juros ou encargos já informados.",
        "share" to "Informe de 0 a 100 a parcela dos custos fixos atribuída ao trabalho. Por exemplo, 80 significa 80%. O rateio é aplicado uma única vez; não reduza previamente os valores anuais.",
        "preventive" to "Informe o valor de uma revisão preventiva. O cálculo é valor da revisão ÷ intervalo em km. Se a despesa não existir, declare 0; se não souber, deixe vazio.",
        "preventiveKm" to "Informe quantos quilômetros há entre as revisões. Deve ser positivo quando a revisão tiver custo. Se o custo declarado for 0, não é necessário intervalo.",
        "corrective" to "Informe uma reserva estimada em reais POR QUILÔMETRO para manutenção corretiva. Não é o valor mensal nem o valor de um reparo específico. Evite repetir reparos já cobertos em outro campo.",
        "tires" to "Informe o custo do conjunto de pneus usado no veículo. Dividimos esse total pela vida útil em km. Se já estiver coberto pelo aluguel, marque a cobertura.",
        "tireKm" to "Informe a vida útil prevista do conjunto em quilômetros. O custo por km é conjunto ÷ vida útil. Use valor positivo se os pneus tiverem custo.",
        "repairDescription" to "Descreva opcionalmente o reparo para lembrar a origem do valor. Não inclua aqui algo já contemplado na preventiva, na reserva corretiva ou no aluguel.",
        "repairs" to "Informe o valor dos outros reparos que ainda não foram incluídos. O rateio será valor ÷ quilômetros informados no campo seguinte. Não duplique uma mesma despesa.",
        "repairKm" to "Informe por quantos quilômetros deseja distribuir os reparos. Deve ser positivo quando houver valor a ratear. Custo declarado 0 dispensa esse intervalo.",
        "km" to "Informe os quilômetros profissionais do mês, incluindo busca e deslocamento de trabalho sem passageiro. Exclua uso pessoal. Esse total distribui os custos fixos e calcula o total variável mensal.",
        "worked" to "Informe todas as horas de trabalho do mês, incluindo espera profissional. Exclua pausas particulares. Custo por hora trabalhada = custo mensal ÷ horas trabalhadas.",
        "driven" to "Informe as horas em deslocamento profissional no mês, incluindo busca e deslocamento sem passageiro. Elas não podem superar as horas trabalhadas. Não acrescente espera parada.",
        "days" to "Informe quantos dias trabalhou no mês, até 31. Custo diário = custo mensal ÷ dias trabalhados. Use o mesmo período dos quilômetros e das horas."
    )

    /**
     * Never null: a missing or empty key gets the generic text, which repeats the
     * empty-versus-zero rule.
     */
    fun text(key: String): String =
        descriptions[key] ?: "Informe o valor solicitado, na unidade do campo. Deixe vazio se ainda não souber; informe 0 somente quando a despesa não existir."
}
